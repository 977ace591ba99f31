/*
 * Routes app logs to Bugfender under one tag read from a string resource, prefixing each message
 * with the caller's tag. Warnings and errors always go to Bugfender, while verbose, debug and info
 * calls are forwarded only when the text contains BugfenderMark; the error overload taking a
 * Throwable also writes to Android's Log.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

import android.content.Context
import android.os.Build
import android.util.Log
import com.bugfender.sdk.Bugfender
import org.koin.core.component.KoinComponent

class AppLogger(context: Context, appTagResId: Int): KoinComponent {
    private val sAppTag = context.getString(appTagResId)

    private val isBluPhone: Boolean by lazy {
        Build.BRAND?.lowercase()?.contains("blu") ?: false
    }

    companion object {
        /**
         * This marker, anywhere in the tag or message, opts a v, d or i call into Bugfender.
         */
        const val BugfenderMark = "Bugfender:"
    }

    /**
     * Sent at Bugfender's debug level, the same as d.
     */
    fun v(logTag: String, content: String) {
        val fullContent: String = makefullContent(logTag, content)
        if (shouldSendToBugfender(fullContent)) {
            Bugfender.d(sAppTag, fullContent)
        }
    }

    /**
     * Skips the marker check and always sends at debug level.
     */
    fun logToBugfender(logTag: String, content: String) {
        val fullContent: String = makefullContent(logTag, content)
        Bugfender.d(sAppTag, fullContent)
    }

    private fun shouldSendToBugfender(fullContent: String):Boolean {
        return fullContent.contains(BugfenderMark)
    }

    fun d(logTag: String, content: String) {
        val fullContent: String = makefullContent(logTag, content)
        if (shouldSendToBugfender(fullContent)) {
            Bugfender.d(sAppTag, fullContent)
        }
    }

    fun i(logTag: String, content: String) {
        val fullContent: String = makefullContent(logTag, content)
        if (shouldSendToBugfender(fullContent)) {
            Bugfender.i(sAppTag, fullContent)
        }
    }

    fun w(logTag: String, content: String) {
        val fullContent: String = makefullContent(logTag, content)
        Bugfender.w(sAppTag, fullContent)
    }

    fun e(logTag: String, content: String) {
        val fullContent: String = makefullContent(logTag, content)
        Bugfender.e(sAppTag, fullContent)
    }

    fun e(error: Throwable?, logTag: String, content: String) {
        val fullContent: String = makefullContent(logTag, content)
        if (error != null)
            Log.e(sAppTag, fullContent, error)
        else
            Log.e(sAppTag, fullContent)
        Bugfender.e(sAppTag, fullContent)
    }

    /**
     * Tag "Sync" and message "done" give "Sync:done", so the marker can sit in either part.
     */
    private fun makefullContent(logTag: String, content: String): String {
        return "$logTag:$content"
    }
}
