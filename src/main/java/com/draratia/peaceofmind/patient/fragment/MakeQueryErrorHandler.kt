/*
 * Logs a query failure as a warning, then hides the spinner and shows the check-your-connection
 * dialog, as the full-load error handler does.
 */
package com.draratia.peaceofmind.patient.fragment

import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import kotlinx.coroutines.CoroutineScope

internal fun FragmentChat.makeQueryErrorHandler(scope: CoroutineScope, e: Exception) {
    appLogger.w(scope.LOG_TAG, "PSD: Error in chat listQuery.load makeQueryFromChatFragment MAIN: $e")
    hideProgressSpinner()
    showCheckYourConnectionDialog()
}
