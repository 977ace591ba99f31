// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location, not on the class
// path: the real client asks Google Play services on the phone). This one hands the calls on to Android's
// LocationManager, which Robolectric runs, so a test or a run feeds positions through ShadowLocationManager
// (simulateLocation / setLastKnownLocation). Results come back as real gms Tasks. Only the members the app calls.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient internal constructor(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /** The newest last known fix of the enabled providers, or null when none has one. */
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(
            locationManager.getProviders(true)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.elapsedRealtimeNanos })

    /**
     * High accuracy listens to GPS, anything else to the network provider. The fastest interval (else the interval)
     * is the smallest gap LocationManager lets between two deliveries; a callback registered again replaces its
     * earlier registration.
     */
    @Synchronized
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) =
                callback.onLocationResult(LocationResult(listOf(location)))

            override fun onLocationChanged(locations: MutableList<Location>) =
                callback.onLocationResult(LocationResult(locations.toList()))
        }
        val provider = if (request.priorityLevel == LocationRequest.PRIORITY_HIGH_ACCURACY)
            LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        val minTime = request.fastestIntervalMillis ?: request.intervalMillis
        locationManager.requestLocationUpdates(provider, minTime, 0f, listener, looper)
        listeners[callback] = listener
        return Tasks.forResult(null)
    }

    @Synchronized
    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
