/*
 * Koin definition that assembles the worn message provider from six scope-resolved dependencies;
 * the parameters holder is unused.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.providers.MsgProviderWorn

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MsgProviderWornDefinition : Function2<Scope, ParametersHolder, MsgProviderWorn> {
    override fun invoke(scope: Scope, parameterHolder: ParametersHolder): MsgProviderWorn {
        // Argument types are inferred from the constructor's parameter list, so changing that list
        // needs matching bindings.
        return MsgProviderWorn(scope.get(),
                               scope.get(),
                               scope.get(),
                               scope.get(),
                               scope.get(),
                               scope.get())
    }
}
