/*
 * Koin definition for the system-status message provider; its four constructor dependencies come
 * from the scope.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.providers.MsgProviderSystemStatus

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MsgProviderSystemStatusDefinition : Function2<Scope, ParametersHolder, MsgProviderSystemStatus> {
    override fun invoke(scope: Scope, parameterHolder: ParametersHolder): MsgProviderSystemStatus {
        // Every argument type must have a Koin binding, or creation throws.
        return MsgProviderSystemStatus(scope.get(),
                                       scope.get(),
                                       scope.get(),
                                       scope.get())
    }
}
