/*
 * Returns the list that BackendHelper.retrieveSummaryByDate yields, suspending the caller while it
 * runs. Both collaborators are resolved lazily from Koin the first time they are used.
 */
package com.draratia.peaceofmind.patient.dailysummary

import com.draratia.peaceofmind.patient.backend.BackendHelper
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DailySummaryPagingRepository : KoinComponent {

    private val backendHelper by inject<BackendHelper>()
    private val appLogger by inject<AppLogger>()

    suspend fun getDailySummaries(): List<DailySummary> {
        return backendHelper.retrieveSummaryByDate()
    }
}
