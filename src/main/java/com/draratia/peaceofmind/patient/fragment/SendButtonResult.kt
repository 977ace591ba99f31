/*
 * Reports a send outcome after sendButtonSend has set the shared flag: logs success, or logs
 * failure and shows the connection dialog.
 */
package com.draratia.peaceofmind.patient.fragment

import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal fun FragmentChat.sendButtonResult(
    scope: CoroutineScope,
    success: Ref.BooleanRef
) {
    if (success.element) {
        appLogger.d(scope.LOG_TAG, "SBDM: successfully send message")
    } else {
        appLogger.d(scope.LOG_TAG, "SBDM: could not send message, show check your connection dialog")
        showCheckYourConnectionDialog()
    }
    // The spinner is hidden on both outcomes.
    hideProgressSpinner()
}
