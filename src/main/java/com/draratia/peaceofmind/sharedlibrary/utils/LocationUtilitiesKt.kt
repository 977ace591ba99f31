/*
 * Computes distances in metres between two positions. The overloads for DataMessageGPS and
 * LocationSample, and the one without altitude, all funnel into the raw-coordinate function.
 * Arguments go as both latitudes first, then both longitudes, rather than one point after the
 * other.
 */
@file:JvmName("LocationUtilitiesKt")

package com.draratia.peaceofmind.sharedlibrary.utils

import android.location.Location
import com.draratia.peaceofmind.sharedlibrary.LocationSample
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageGPS
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Haversine great-circle distance on a sphere of radius 6371 km; e.g. one degree of latitude along
 * a meridian gives c ≈ 0.017453 rad and d ≈ 111195 m.
 */
fun getDistanceBetweenPointsMeters( lat1: Double,
                                    lat2: Double,
                                    long1: Double,
                                    long2: Double,
                                    alt1: Double?,
                                    alt2: Double?): Double {
  val R = 6371 // Radius of the earth in km
  val dLat = Math.toRadians(lat2 - lat1)
  val dLon = Math.toRadians(long2 - long1)
  val a =
          Math.sin(dLat / 2) * Math.sin(dLat / 2) +
          Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
          Math.sin(dLon / 2) * Math.sin(dLon / 2)
  val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
  val d = R * c * 1000 // Distance in m
  // Height is folded in as the other leg of a right triangle: 30 m apart horizontally and 40 m in
  // height gives 50 m. A null altitude on either side leaves only the surface distance.
  val altDiff = if(alt1 == null || alt2 == null) 0.0 else abs(alt1 - alt2).pow(2)
  return sqrt(d.pow(2) + altDiff)
}

fun getDistanceBetweenPointsMetersWithoutAlt( lat1: Double,
                                              lat2: Double,
                                              long1: Double,
                                              long2: Double): Double =
        getDistanceBetweenPointsMeters( lat1, lat2,
                                        long1, long2,
                                        null, null )

/**
 * Altitude is ignored unless useAltitude is true, so by default the result is the surface distance
 * only.
 */
fun getDistanceBetweenPointsMeters( coord1: DataMessageGPS, coord2: DataMessageGPS,
                                    useAltitude: Boolean = false): Double =
        if( useAltitude ) {
          getDistanceBetweenPointsMeters( coord1.latitude, coord2.latitude,
                                          coord1.longitude, coord2.longitude,
                                          coord1.altitude, coord2.altitude )
        } else {
          getDistanceBetweenPointsMeters( coord1.latitude, coord2.latitude,
                                          coord1.longitude, coord2.longitude,
                                          null, null )
        }


/**
 * Always passes both altitudes from the Location objects, so height difference always counts in
 * this overload.
 */
fun getDistanceBetweenPointsMeters( coord1: LocationSample, coord2: LocationSample): Double =
        getDistanceBetweenPointsMeters( coord1.location.latitude, coord2.location.latitude,
                                        coord1.location.longitude, coord2.location.longitude,
                                        coord1.location.altitude, coord2.location.altitude)


fun test() {
  Location("aaa")?.distanceTo(null)
}
