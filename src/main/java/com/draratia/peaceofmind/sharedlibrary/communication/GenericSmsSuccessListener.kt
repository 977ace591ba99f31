/*
 * Ends a sendGenericSMS wait with the callable's success flag, after logging the phone number at
 * debug level and the status at verbose level.
 */
package com.draratia.peaceofmind.sharedlibrary.communication

import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume

class GenericSmsSuccessListener(
    private val helper: AppCommunicationHelper,
    private val scope: CoroutineScope,
    private val phoneNumber: String,
    private val continuation: kotlin.coroutines.Continuation<Boolean>
) : Continuation<HttpsCallableResult, Unit> {

    /**
     * Called on success and failure alike, so the result is task.isSuccessful.
     */
    override fun then(task: Task<HttpsCallableResult>) {
        helper.appLogger.d(
            scope.LOG_TAG,
            "Firebase sendPatientPairingInvitationSMS function is send to phoneNumber =  $phoneNumber"
        )
        helper.appLogger.v(
            scope.LOG_TAG,
            "Firebase sendPatientPairingInvitationSMS function resolved with status: ${task.isSuccessful}"
        )
        // If a log call throws, this resume is skipped, and GenericSmsFailureListener resumes with
        // false instead.
        continuation.resume(task.isSuccessful)
    }
}
