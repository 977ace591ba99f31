/*
 * Koin definition that builds the service-lifecycle message provider from four dependencies
 * resolved in the scope, ignoring the passed parameters.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.providers.MsgProviderServiceLifecycle

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MsgProviderServiceLifecycleDefinition : Function2<Scope, ParametersHolder, MsgProviderServiceLifecycle> {
    override fun invoke(scope: Scope, parameterHolder: ParametersHolder): MsgProviderServiceLifecycle {
        // Each get() takes its type from the matching constructor parameter, so all four types
        // must be bound.
        return MsgProviderServiceLifecycle(scope.get(),
                                           scope.get(),
                                           scope.get(),
                                           scope.get())
    }
}
