/*
 * Ends a sendGenericEmail wait with false when its task fails, then logs the exception.
 */
package com.draratia.peaceofmind.sharedlibrary.communication

import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class GenericEmailFailureListener(
    private val continuation: Continuation<Boolean>,
    private val helper: AppCommunicationHelper,
    private val scope: CoroutineScope,
):OnFailureListener {
    override fun onFailure(exception: Exception) {
        // Resuming first releases the caller even if logging throws. A continuation can be resumed
        // only once.
        continuation.resume(false)
        helper.appLogger.e(scope.LOG_TAG,"exception $exception while trying to send email")
    }
}
