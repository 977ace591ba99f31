/*
 * Koin definition that constructs a DailySummaryPagingRepository with no dependencies on each
 * invoke; it reads neither the scope nor the parameters holder.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.dailysummary.DailySummaryPagingRepository
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object DailySummaryPagingRepositoryDefinition : Function2<Scope, ParametersHolder, DailySummaryPagingRepository> {
    override fun invoke(p1: Scope, p2: ParametersHolder) = DailySummaryPagingRepository()
}
