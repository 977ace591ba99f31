// Stand-in for com.bugfender.sdk.Bugfender, a remote logging service that is not on the class path here and whose
// SDK would send the logs to its servers. This one writes them to the Android log (android.util.Log) instead. Only
// the members the app calls.
package com.bugfender.sdk

import android.content.Context
import android.util.Log

object Bugfender {
    private const val TAG = "Bugfender"

    @JvmStatic
    fun init(context: Context, appKey: String, printToLogcat: Boolean) {
        Log.i(TAG, "init for ${context.packageName}")
    }

    @JvmStatic
    fun setDeviceString(key: String, value: String) {
        Log.i(TAG, "device $key = $value")
    }

    @JvmStatic
    fun d(tag: String, text: String) {
        Log.d(tag, text)
    }

    @JvmStatic
    fun i(tag: String, text: String) {
        Log.i(tag, text)
    }

    @JvmStatic
    fun w(tag: String, text: String) {
        Log.w(tag, text)
    }

    @JvmStatic
    fun e(tag: String, text: String) {
        Log.e(tag, text)
    }
}
