/*
 * Ends a sendGenericEmail wait with the callable's outcome, after logging the recipient and
 * subject.
 */
package com.draratia.peaceofmind.sharedlibrary.communication

import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume

class GenericEmailSuccessListener(
    private val helper: AppCommunicationHelper,
    private val scope: CoroutineScope,
    private val recipientEmail: String,
    private val subject: String,
    private val continuation: kotlin.coroutines.Continuation<Boolean>
) : Continuation<HttpsCallableResult, Unit> {
    /**
     * Runs for both successful and failed calls, so the caller gets task.isSuccessful. The
     * function's returned data is never read.
     */
    override fun then(task: Task<HttpsCallableResult>) {
        helper.appLogger.i(
            scope.LOG_TAG,
            "sendGenericEmail function is sending email to  " +
                    "$recipientEmail with subject:$subject, returned ${task.isSuccessful}"
        )
        // If the log call above throws, this resume is skipped, and GenericEmailFailureListener
        // resumes with false instead.
        continuation.resume(task.isSuccessful)
    }
}
