/*
 * Koin definition that builds the shared network-state helper from two dependencies resolved in
 * the scope.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.sharedlibrary.utils.NetworkStateHelperShared

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object NetworkStateHelperSharedDefinition : Function2<Scope, ParametersHolder, NetworkStateHelperShared> {
    override fun invoke(scope: Scope, parameterHolder: ParametersHolder): NetworkStateHelperShared {
        // No call-site parameters are read; both arguments come from existing bindings.
        return NetworkStateHelperShared(scope.get(),
                                        scope.get())
    }

}
