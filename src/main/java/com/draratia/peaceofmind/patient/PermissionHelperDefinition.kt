/*
 * Koin definition that constructs a PermissionHelper with no arguments; the scope and the
 * parameters holder are both unused.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.util.PermissionHelper
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object PermissionHelperDefinition : Function2<Scope, ParametersHolder, PermissionHelper> {
    override fun invoke(p1: Scope, p2: ParametersHolder) = PermissionHelper()
}
