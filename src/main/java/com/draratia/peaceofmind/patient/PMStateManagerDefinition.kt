/*
 * Koin definition that creates the state manager; all ten constructor arguments are resolved from
 * the scope, the most of any definition here.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.statemachine.PMStateManager

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PMStateManagerDefinition : Function2<Scope, ParametersHolder, PMStateManager> {
    override fun invoke(scope: Scope, parameterHolder: ParametersHolder): PMStateManager {
        // Resolution runs left to right, so the first missing binding stops creation there.
        return PMStateManager(scope.get(),
                              scope.get(),
                              scope.get(),
                              scope.get(),
                              scope.get(),
                              scope.get(),
                              scope.get(),
                              scope.get(),
                              scope.get(),
                              scope.get())
    }
}
