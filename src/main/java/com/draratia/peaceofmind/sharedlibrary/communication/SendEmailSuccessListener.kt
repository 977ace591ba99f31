/*
 * Ends a sendEmail wait with the callable's success flag, after logging the sent info map.
 */
package com.draratia.peaceofmind.sharedlibrary.communication

import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume

class SendEmailSuccessListener(
    private val helper: AppCommunicationHelper,
    private val scope: CoroutineScope,
    private val info: HashMap<String, String>,
    private val continuation: kotlin.coroutines.Continuation<Boolean>
) : Continuation<HttpsCallableResult, Unit> {

    /**
     * Runs for both successful and failed calls, so a failed function yields false here.
     */
    override fun then(task: Task<HttpsCallableResult>) {
        helper.appLogger.i(
            scope.LOG_TAG,
            "Firebase sendEmail function with data $info, returned: ${task.isSuccessful}"
        )
        // If the log call throws, this resume is skipped, and SendEmailFailureListener resumes
        // with false instead.
        continuation.resume(task.isSuccessful)
    }
}
