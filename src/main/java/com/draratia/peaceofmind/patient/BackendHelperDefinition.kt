/*
 * Koin definition that builds a BackendHelper, resolving all three constructor arguments from the
 * scope by their declared types; the passed parameters are ignored.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.backend.BackendHelper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object BackendHelperDefinition : Function2<Scope, ParametersHolder, BackendHelper> {
    override fun invoke(p1: Scope, p2: ParametersHolder): BackendHelper =
        BackendHelper(p1.get(), p1.get(), p1.get())
}
