// Stand-in for com.google.android.gms.location.ActivityTransitionResult (play-services-location, not on the class
// path: see ActivityRecognitionClient.kt). The events travel in an Intent extra; putInto() is the minimal helper a
// test or ActivityRecognitionClient.deliver uses to put a result there.
package com.google.android.gms.location

import android.content.Intent
import java.io.Serializable

class ActivityTransitionResult(val transitionEvents: List<ActivityTransitionEvent>) : Serializable {

    fun putInto(intent: Intent): Intent = intent.putExtra(EXTRA_RESULT, this)

    companion object {
        private const val EXTRA_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT"

        @JvmStatic
        fun hasResult(intent: Intent?): Boolean = intent?.hasExtra(EXTRA_RESULT) == true

        @Suppress("DEPRECATION")
        @JvmStatic
        fun extractResult(intent: Intent?): ActivityTransitionResult? =
            intent?.getSerializableExtra(EXTRA_RESULT) as? ActivityTransitionResult
    }
}
