/*
 * Koin definition that creates the system-info message provider, filling all five constructor
 * arguments from the scope and ignoring the parameters holder.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.providers.MsgProviderSystemInfo

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object MsgProviderSystemInfoDefinition : Function2<Scope, ParametersHolder, MsgProviderSystemInfo> {
    override fun invoke(scope: Scope, parameterHolder: ParametersHolder): MsgProviderSystemInfo {
        // Arguments are resolved in order, left to right, before the constructor runs.
        return MsgProviderSystemInfo(scope.get(),
                                     scope.get(),
                                     scope.get(),
                                     scope.get(),
                                     scope.get())
    }
}
