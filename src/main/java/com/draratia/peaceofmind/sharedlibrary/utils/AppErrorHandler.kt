/*
 * Reports a throwable to Firebase Crashlytics, substituting an IllegalStateException built from
 * the description when none is given, then logs it through AppLogger.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

class AppErrorHandler(private val appLogger: AppLogger) {

    fun processException(error: Throwable?, logTag: String, description: String? = null) {
        val e = error ?: IllegalStateException(description ?: "Unknown error")
        Firebase.crashlytics.recordException(e)
        appLogger.e(error, logTag, description ?: "Exception was thrown")
    }
}
