/*
 * Koin definition that builds the daily-summaries provider by resolving each of its six
 * constructor arguments from the scope.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.providers.ProviderDailySummaries

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ProviderDailySummariesDefinition : Function2<Scope, ParametersHolder, ProviderDailySummaries> {
    override fun invoke(scope: Scope, parameterHolder: ParametersHolder): ProviderDailySummaries {
        // Parameters passed at injection are ignored, so every caller gets a provider built from
        // the same bindings.
        return ProviderDailySummaries(scope.get(),
                                      scope.get(),
                                      scope.get(),
                                      scope.get(),
                                      scope.get(),
                                      scope.get())
    }
}
