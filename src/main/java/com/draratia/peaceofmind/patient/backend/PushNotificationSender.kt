/*
 * Calls the sendPushNotification callable cloud function in region us-east4 with a caller-supplied
 * payload, then logs the returned data or reports the error. sendPushNotification wraps a sender
 * in coroutineScope and runs its invoke, which moves the call onto Dispatchers.IO and suspends
 * until await completes. Every exception is caught inside invoke, so the caller returns normally
 * either way.
 */
package com.draratia.peaceofmind.patient.backend

import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.reportExceptionWithText
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.FirebaseFunctionsException
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

private class PushNotificationSender(
    val data : HashMap<String, Any>,
    val helper: BackendHelper
) {
    suspend operator fun CoroutineScope.invoke(){
        // Call the cloud function on the IO dispatcher
        withContext(Dispatchers.IO) {
            try {
                // getInstance with a region returns the client bound to that region, and the name
                // must match where the function is deployed.
                val res = FirebaseFunctions.getInstance(
                    "us-east4"
                ).getHttpsCallable("sendPushNotification").call(data).await()
                helper.appLogger.v(
                    LOG_TAG,
                    "[Notification] sendPushNotificationIfAppropriate function returned with res  data = " + res.data
                )
            } catch (e: FirebaseFunctionsException) {
                // INTERNAL is treated as an expired caregiver token that refreshes on the
                // caregiver's next run, so it is warned about but not reported.
                if (e.getCode() == FirebaseFunctionsException.Code.INTERNAL) {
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
                // Catches any other Exception from the call or await and reports it with the same
                // text as the non-INTERNAL branch.
                reportExceptionWithText(
                    Firebase, e,
                    "[Notification] sendPushNotification function failed with message: " + e.message +
                            ", cause: " + e.cause +
                            ", error: " + e, LOG_TAG
                )
            }
        }
    }
}

/**
 * Send the push notification to the caregivers' devices through the sendPushNotification cloud function
 */
suspend fun sendPushNotification(data: HashMap<String, Any>, helper: BackendHelper) = coroutineScope {
    // with makes the sender the receiver, so invoke binds to its CoroutineScope extension
    // operator.
    with(PushNotificationSender(data, helper)) { invoke() }
}
