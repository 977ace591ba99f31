// Stand-in for com.google.android.gms.location.LocationResult (play-services-location, not on the class path: see
// FusedLocationProviderClient.kt). A batch of fixes, oldest first.
package com.google.android.gms.location

import android.location.Location

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location?
        get() = locations.lastOrNull()
}
