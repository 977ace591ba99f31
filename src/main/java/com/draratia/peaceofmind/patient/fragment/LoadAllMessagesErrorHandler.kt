/*
 * On a failed full message load, logs a warning, hides the progress spinner and shows the
 * check-your-connection dialog.
 */
package com.draratia.peaceofmind.patient.fragment

import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import kotlinx.coroutines.CoroutineScope

internal fun FragmentChat.loadAllMessagesErrorHandler(scope: CoroutineScope, e: Exception) {
    appLogger.w(scope.LOG_TAG, "PSD: Error in chat listQuery.load all: $e")
    hideProgressSpinner()
    showCheckYourConnectionDialog()
}
