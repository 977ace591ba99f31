// Stand-in for com.google.android.gms.location.DetectedActivity (play-services-location, not on the class path: see
// ActivityRecognitionClient.kt). Only the activity types the app uses.
package com.google.android.gms.location

object DetectedActivity {
    const val IN_VEHICLE = 0
    const val STILL = 3
    const val WALKING = 7
    const val RUNNING = 8
}
