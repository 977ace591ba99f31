/*
 * Receives broadcasts that may carry an ActivityTransitionResult and forwards the extracted result
 * to an injected MsgProviderActivity. The action is checked first, then a "requestCode" extra
 * against the provider's REQUEST_CODE_TRANSITIONS, so only matching broadcasts reach
 * activityTransitionDetected. Both dependencies are resolved lazily through Koin.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.google.android.gms.location.ActivityTransitionResult

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ActivityDetectionReceiver : BroadcastReceiver(), KoinComponent {
    private val msgProviderActivity: MsgProviderActivity by inject()
    private val appLogger: AppLogger by inject()

    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        appLogger.d(LOG_TAG, "ActivityDetectionReceiver:onReceive")
        // A null intent or null action also fails this comparison and returns early, which lets
        // the code below treat intent as non-null.
        if (RECEIVER_ACTION != intent?.action) {
            appLogger.d(LOG_TAG, "Received an unsupported action.")
            return
        }

        // An intent without this extra reads -1.
        val requestCode = intent.getIntExtra("requestCode", -1)
        appLogger.d(LOG_TAG, "ActivityTransition intent called with RC: $requestCode")
        if (requestCode != msgProviderActivity.REQUEST_CODE_TRANSITIONS) {
            appLogger.d(LOG_TAG, "ActivityTransition intent request code not matching")
            return
        }

        // Extract the transition result from the intent, if it carries one
        if (ActivityTransitionResult.hasResult(intent)) {
            val result = ActivityTransitionResult.extractResult(intent)
            result?.let { msgProviderActivity.activityTransitionDetected(it) }
        } else {
            appLogger.v(LOG_TAG, "No results from intent")
        }
    }

    companion object {
        /**
         * Sending intents must set exactly this action, or onReceive ignores them.
         */
        const val RECEIVER_ACTION =
            "com.draratia.peaceofmind.patient.ActivityDetectionReceiver"
    }
}
