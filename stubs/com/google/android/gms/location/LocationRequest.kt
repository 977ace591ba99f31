// Stand-in for com.google.android.gms.location.LocationRequest (play-services-location, not on the class path: see
// FusedLocationProviderClient.kt). Keeps the settings the app gives, through the builder calls the app makes.
package com.google.android.gms.location

class LocationRequest private constructor() {
    internal var priorityLevel = PRIORITY_BALANCED_POWER_ACCURACY
    internal var intervalMillis = 3_600_000L
    internal var fastestIntervalMillis: Long? = null

    fun setPriority(priority: Int): LocationRequest = apply { priorityLevel = priority }

    fun setInterval(millis: Long): LocationRequest = apply { intervalMillis = millis }

    fun setFastestInterval(millis: Long): LocationRequest = apply { fastestIntervalMillis = millis }

    fun setMaxWaitTime(millis: Long): LocationRequest = this

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        private const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        @JvmStatic
        fun create(): LocationRequest = LocationRequest()
    }
}
