/*
 * Koin definition that creates the state machine, taking its four constructor arguments from the
 * scope.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.statemachine.PMStateMachine

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PMStateMachineDefinition : Function2<Scope, ParametersHolder, PMStateMachine> {
    override fun invoke(scope: Scope, parameterHolder: ParametersHolder): PMStateMachine {
        // Each get() resolves a binding by the inferred parameter type.
        return PMStateMachine(scope.get(),
                              scope.get(),
                              scope.get(),
                              scope.get())
    }
}
