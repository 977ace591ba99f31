// Stand-in for com.google.android.gms.location.LocationCallback (play-services-location, not on the class path: see
// FusedLocationProviderClient.kt). The app overrides onLocationResult.
package com.google.android.gms.location

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}
