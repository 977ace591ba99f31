// Stand-in for com.google.android.gms.location.ActivityTransition (play-services-location, not on the class path:
// see ActivityRecognitionClient.kt). One activity type and transition the app asks to be told about.
package com.google.android.gms.location

class ActivityTransition private constructor(val activityType: Int, val transitionType: Int) {

    class Builder {
        private var activityType = -1
        private var transitionType = -1

        fun setActivityType(activityType: Int): Builder = apply { this.activityType = activityType }

        fun setActivityTransition(transition: Int): Builder = apply { transitionType = transition }

        fun build(): ActivityTransition {
            check(activityType != -1) { "Activity type not set." }
            check(transitionType != -1) { "Activity transition type not set." }
            return ActivityTransition(activityType, transitionType)
        }
    }

    companion object {
        const val ACTIVITY_TRANSITION_ENTER = 0
        const val ACTIVITY_TRANSITION_EXIT = 1
    }
}
