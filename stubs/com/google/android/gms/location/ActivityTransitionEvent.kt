// Stand-in for com.google.android.gms.location.ActivityTransitionEvent (play-services-location, not on the class
// path: see ActivityRecognitionClient.kt). One detected transition; elapsedRealTimeNanos is on the
// SystemClock.elapsedRealtimeNanos() clock.
package com.google.android.gms.location

import java.io.Serializable

class ActivityTransitionEvent(
    val activityType: Int,
    val transitionType: Int,
    val elapsedRealTimeNanos: Long,
) : Serializable {
    override fun toString() =
        "ActivityTransitionEvent [$activityType, $transitionType, $elapsedRealTimeNanos]"
}
