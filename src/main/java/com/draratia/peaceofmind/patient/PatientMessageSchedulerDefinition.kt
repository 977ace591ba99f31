/*
 * Koin definition for the patient message scheduler, declared in this same package, which is built
 * from six dependencies resolved in the scope.
 */
package com.draratia.peaceofmind.patient

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object PatientMessageSchedulerDefinition : Function2<Scope, ParametersHolder, PatientMessageScheduler> {
    override fun invoke(scope: Scope, parameterHolder: ParametersHolder): PatientMessageScheduler {
        // The parameters holder is ignored; only scope bindings are used.
        return PatientMessageScheduler(scope.get(),
                                       scope.get(),
                                       scope.get(),
                                       scope.get(),
                                       scope.get(),
                                       scope.get())
    }
}
