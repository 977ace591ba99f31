// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (firebase-crashlytics is not served
// and there is no crash-report server here): what the app reports goes to the Android log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun recordException(throwable: Throwable) {
        Log.w(TAG, "recordException", throwable)
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }

    fun setUserId(identifier: String) {
        Log.i(TAG, "setUserId $identifier")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
