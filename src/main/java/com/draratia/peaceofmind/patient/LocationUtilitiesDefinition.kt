/*
 * Koin definition that builds LocationUtilities from a single dependency, which the scope resolves
 * from the constructor's parameter type; parameters are ignored.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.sharedlibrary.utils.LocationUtilities
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object LocationUtilitiesDefinition : Function2<Scope, ParametersHolder, LocationUtilities> {
    override fun invoke(p1: Scope, p2: ParametersHolder) = LocationUtilities(p1.get())
}
