// Stand-in for com.google.android.gms.location.LocationServices (play-services-location). That library is not on
// the class path: its clients only talk to Google Play services on a phone, which no machine here has. Only the
// member the app calls is here.
package com.google.android.gms.location

import android.content.Context

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context)
}
