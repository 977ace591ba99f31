/*
 * Wraps the fused location client so location fixes are kept in a small rolling buffer. The client
 * callback and one-off last-location lookups both feed onLocationChanged, which drops a fix
 * matching the latest buffered coordinates and appends the rest through logGPSToBuffer. Buffer
 * reads and writes are synchronized, and readers get a copy. Fixes arrive only between enableGps
 * and disableGPS, and a debug preference pair can block GPS use entirely.
 */
package com.draratia.peaceofmind.patient.sensorhw

import android.content.Context
import android.location.Location
import android.os.Looper
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.LocationSample
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import java.util.Vector
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.tasks.await
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * GPSReader is essentially a wrapper class around Google's FusedLocationProviderClient
 */
class GPSReader(private val mainContext: Context, private val appLogger: AppLogger, private val prefs: AppPreferences) :
    KoinComponent {
    /**
     * Set only after updates were actually requested, so a call that the debug gate blocked leaves
     * it false and a later enableGps retries.
     */
    private var gpsServiceEnabled = false
    private val gpsBuffer = Vector<LocationSample>()

    private val mFusedLocationClient: FusedLocationProviderClient by inject()
    private val mLocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            val locationList = locationResult.locations
            val lastLocation = locationResult.lastLocation
            appLogger.v(LOG_TAG, "Got GPS locations: $locationList with last being $lastLocation")
            // Only the newest fix of a delivered batch reaches the buffer; the earlier ones are
            // just logged.
            onLocationChanged(lastLocation!!)
        }
    }

    private fun onLocationChanged(location: Location) {
        appLogger.v(
            LOG_TAG, "LocDbg: onLocationChanged:" + location.latitude + "," + location.longitude
                    + "  alt:" + location.altitude + ", accuracy:" + location.accuracy
        )

        // Reads through locationBuffer, which is a synchronized copy, so the duplicate check does
        // not hold the lock.
        val oldLocation = locationBuffer.lastOrNull()?.location

        // Exact equality on latitude and longitude only, so a repeat fix that differs just in
        // altitude or accuracy is still dropped.
        if (oldLocation != null && location.latitude == oldLocation.latitude && location.longitude == oldLocation.longitude) {
            appLogger.d(LOG_TAG, "LocDbg:Ignored same location")
            return
        }
        logGPSToBuffer((location))
    }

    /**
     * Vector.lastElement throws NoSuchElementException when empty, so callers should check
     * isLocationBufferEmpty first.
     */
    val mostRecentLocationSample: LocationSample
        get() = locationBuffer.lastElement()

    /**
     * Prefers the newest buffered fix and asks the client only when nothing has been buffered yet.
     */
    suspend fun getLastKnownLocation(): Location? {
        return if (locationBuffer.isNotEmpty()) {
            locationBuffer.last().location
        } else {
            getLastKnownLocationFromGps()
        }
    }

    suspend fun getLastKnownLocationFromGps(): Location? {
        var location: Location? = null
        //If debugging is on and this is disabled, don't do anything
        if (!prefs.debugGPSReaderEnabled && prefs.isDebugSettingOn) {
            appLogger.w(LOG_TAG, "LocDbg:Location not enabled because of preference setting")
            return null
        }
        try {
            location = mFusedLocationClient.lastLocation.await()
            appLogger.v(LOG_TAG, "LocDbg: Calling getLastKnownLocationFromGps, got: $location")
            if (location != null) {
                appLogger.v(LOG_TAG, "LocDbg: Call obtain again?")
                // Feeding the result through onLocationChanged buffers it, so the next
                // getLastKnownLocation can answer from the buffer.
                onLocationChanged(location)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being logged and turned
            // into null by the general catch below.
            throw e
        } catch (e: Exception) {
            appLogger.e(e, LOG_TAG, "Exception getting the last location information")
            Firebase.crashlytics.recordException(e)
            location = null
        }
        return location
    }

    fun enableGps() {
        //set the repetition frequency
        val sampleFreq = 95000L
        // Max wait lets the client batch fixes, here up to about 171 s of them per callback, with
        // one requested every 95 s and none faster than every 15 s.
        val maxAge = 171000L
        val minAge = 15000L

        appLogger.i(LOG_TAG, "Enabling gps with interval $sampleFreq and maxWaitTime $maxAge")

        val locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setInterval(sampleFreq)
            .setMaxWaitTime(maxAge)
            .setFastestInterval(minAge)

        try {
            //throws security exception
            if (!this.gpsServiceEnabled) {
                appLogger.i(LOG_TAG, "Gps reading enabled")

                //If debugging is on and this is disabled, don't do anything
                if (!(!prefs.debugGPSReaderEnabled && prefs.isDebugSettingOn)) {
                    appLogger.i(LOG_TAG, "Start watching GPS location updates")
                    // Callbacks run on the main looper, so onLocationChanged and the synchronized
                    // buffer writes happen on the main thread.
                    mFusedLocationClient.requestLocationUpdates(
                        locationRequest, mLocationCallback, Looper.getMainLooper()
                    )
                    this.gpsServiceEnabled = true
                    appLogger.d(LOG_TAG, "We requested location updates")
                }
            } else {
                appLogger.i(LOG_TAG, "GPS reading already enabled")
            }
        } catch (e: SecurityException) {
            appLogger.e(e, "GPSReader", "Security exception!")
            Firebase.crashlytics.recordException(e)
        }
    }

    //return the array buffer
    val locationBuffer: Vector<LocationSample>
        /**
         * Returns a new Vector built under the lock, so callers can iterate while the callback
         * keeps adding.
         */
        @Synchronized get() = Vector(gpsBuffer)

    val isLocationBufferEmpty: Boolean
        @Synchronized get() = gpsBuffer.isEmpty()

    @Synchronized
    fun clearLocationBuffer() {
        this.gpsBuffer.clear()
    }

    //disable GPS service to save battery
    fun disableGPS() {
        // Runs regardless of the flag; clearing the flag lets a later enableGps register again.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
        gpsServiceEnabled = false
        appLogger.i(LOG_TAG, "Gps reading disabled")
    }

    //log coordinate
    @Synchronized
    private fun logGPSToBuffer(sample: Location) {
        this.gpsBuffer.add(
            LocationSample(sample)
        )
        //Keep the buffer below 10 records
        if (this.gpsBuffer.size >= 10) {
            // Removing after the add caps the buffer at nine: at nine entries an add makes ten,
            // then the oldest goes, leaving nine.
            this.gpsBuffer.removeAt(0)
        }
        appLogger.v(LOG_TAG, "GPS buffer size is ${this.gpsBuffer.size}")
    }
}
