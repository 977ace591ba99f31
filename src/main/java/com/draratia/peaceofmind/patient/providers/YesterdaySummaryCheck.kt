/*
 * Asks the backend whether yesterday's daily summary document exists and has
 * ProviderDailySummaries build it only when it does not, logging the result either way.
 */
package com.draratia.peaceofmind.patient.providers

import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import kotlinx.coroutines.CoroutineScope

class YesterdaySummaryCheck(
  private val summaries: ProviderDailySummaries,
) {
  /**
   * The coroutine scope only supplies the log tag; the backend query and the summarizing both run
   * in the caller's coroutine.
   */
  suspend operator fun invoke(scope: CoroutineScope) {
    val hasSummary = summaries.backendHelper.doesYesterdayDailySummaryDocumentExist()
    summaries.appLogger.v(
      scope.LOG_TAG,
      "Yesterday's daily summary existence status: $hasSummary.",
    )

    if (!hasSummary) {
      summaries.appLogger.i(scope.LOG_TAG, "Yesterday's daily summary does not exist. Summarizing...")
      summaries.summarizeYesterday()
    } else {
      summaries.appLogger.d(scope.LOG_TAG, "Yesterday's daily summary already exists.")
    }
  }
}
