// Stand-in for com.google.android.gms.location.ActivityTransitionRequest (play-services-location, not on the class
// path: see ActivityRecognitionClient.kt). The transitions the app asks for.
package com.google.android.gms.location

class ActivityTransitionRequest(val transitions: List<ActivityTransition>)
