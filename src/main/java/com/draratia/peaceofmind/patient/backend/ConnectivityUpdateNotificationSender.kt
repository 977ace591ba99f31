/*
 * Calls the sendConnectivityUpdateNotification callable cloud function in region us-east4 with a
 * caller-supplied payload, then logs the result or reports the error. sendPushToCaregivers builds
 * a sender and runs its invoke inside coroutineScope, suspending until the call completes. No
 * exception leaves invoke, so callers get no failure signal.
 */
package com.draratia.peaceofmind.patient.backend

import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.reportExceptionWithText
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await

class ConnectivityUpdateNotificationSender(
    val data : HashMap<String, Any>,
    val helper: BackendHelper
) {
    suspend operator fun CoroutineScope.invoke(){
        // The function name and region must match the deployed callable, or the call fails and
        // lands in the catch blocks below.
        try {
            val res = FirebaseFunctions.getInstance(
                "us-east4"
            ).getHttpsCallable("sendConnectivityUpdateNotification").call(data).await()
            helper.appLogger.v(
                LOG_TAG,
                "[Notification] Bugfender: sendConnectivityUpdateNotification function returned with success  data = " + res.data + " "
            )
        } catch (e: FirebaseFunctionsException) {
            // INTERNAL is read as an expired caregiver token that refreshes on the caregiver's
            // next run, so it is only warned about and not reported.
            if (e.code == FirebaseFunctionsException.Code.INTERNAL) {
                helper.appLogger.w(
                    LOG_TAG,
                    "[Notification] Token expired, it will be updated next time Caregiver will run"
                )
            } else {
                helper.appLogger.w(LOG_TAG, "[Notification] FirebaseFunctionsException")
                reportExceptionWithText(
                    Firebase, e,
                    "[Notification] sendPushNotification function failed with message: " + e.message +
                            ", cause: " + e.cause +
                            ", error: " + e, LOG_TAG
                )
            }
        } catch (e: Exception) {
            // Catches every other Exception from the call or await and reports it, so nothing
            // propagates to sendPushToCaregivers.
            reportExceptionWithText(
                Firebase, e,
                "[Notification] sendPushNotification function failed with message: " + e.message +
                        ", cause: " + e.cause +
                        ", error: " + e, LOG_TAG
            )
        }
    }
}

/**
 * Tell the caregivers that monitoring connected or disconnected through the sendConnectivityUpdateNotification cloud function
 */
suspend fun sendPushToCaregivers(data: HashMap<String, Any>, helper: BackendHelper) = coroutineScope {
    // with makes the sender the receiver, so invoke binds to its CoroutineScope extension
    // operator.
    with(ConnectivityUpdateNotificationSender(data, helper)) { invoke() }
}
