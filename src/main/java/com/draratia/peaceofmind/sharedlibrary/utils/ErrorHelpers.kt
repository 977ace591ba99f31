package com.draratia.peaceofmind.sharedlibrary.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import com.bugfender.sdk.Bugfender
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import org.koin.core.context.GlobalContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

// Key of the remote logging account; replace with the real key.
private const val BUGFENDER_APP_KEY = "YOUR_BUGFENDER_APP_KEY"

private fun isDebuggable(context: Context): Boolean =
    context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

// The helpers below are top-level functions, so they reach Koin directly; null before startKoin.
private fun koinContext(): Context? = GlobalContext.getOrNull()?.getOrNull<Context>()
private fun koinAppLogger(): AppLogger? = GlobalContext.getOrNull()?.getOrNull<AppLogger>()

/**
 * Starts remote logging. Called by the Application before Koin starts, so it takes the context.
 */
fun initBugfender(context: Context) {
    Bugfender.init(context, BUGFENDER_APP_KEY, isDebuggable(context))
}

/**
 * Reports [e] (or, when null, an exception carrying [text]) to Crashlytics with [text] in its log,
 * and logs it.
 */
fun Firebase.reportExceptionWithText(e: Throwable?, text: String, logTag: String) {
    crashlytics.log("$logTag: $text")
    crashlytics.recordException(e ?: IllegalStateException(text))
    koinAppLogger()?.e(e, logTag, text)
}

@JvmName("reportExceptionWithTextTo")
fun reportExceptionWithText(firebase: Firebase, e: Throwable?, text: String, logTag: String) =
    firebase.reportExceptionWithText(e, text, logTag)

/**
 * Ends a suspended call after an exception: a debuggable build resumes the caller with the
 * exception (so it crashes there), a release build reports it and resumes with [valueToReturn].
 */
fun <T> Continuation<T>.crashInDebug(e: Throwable, valueToReturn: T, message: String) {
    val context = koinContext()
    if (context != null && isDebuggable(context)) {
        resumeWithException(IllegalStateException(message, e))
    } else {
        Firebase.crashlytics.log(message)
        Firebase.crashlytics.recordException(e)
        resume(valueToReturn)
    }
}

@JvmName("crashInDebugFor")
fun <T> crashInDebug(continuation: Continuation<T>, e: Throwable, valueToReturn: T, message: String) =
    continuation.crashInDebug(e, valueToReturn, message)

/**
 * Runs [block]; an exception it throws is logged under the caller's tag with [description] and
 * reported, not rethrown. [postCallback] runs afterwards either way.
 */
fun Any.handleExceptions(
    description: String = "Exception was thrown",
    postCallback: (() -> Unit)? = null,
    block: () -> Unit
) {
    try {
        block()
    } catch (e: Exception) {
        koinAppLogger()?.e(e, LOG_TAG, description)
        Firebase.crashlytics.recordException(e)
    }
    postCallback?.invoke()
}
