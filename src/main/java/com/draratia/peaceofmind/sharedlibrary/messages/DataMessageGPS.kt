/*
 * Holds one location fix: the fix's own Timestamp, latitude and longitude, and nullable altitude,
 * accuracy, speed and bearing, written for Firestore and Gson through the annotated accessors and
 * fields.
 */
package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

class DataMessageGPS
    (@get:PropertyName("time")
     @field:SerializedName("time")
     var time: Timestamp,
     @get:PropertyName("lat")
     @set:PropertyName("lat")
     @field:SerializedName("lat")
     var latitude: Double,
     @get:PropertyName("lon")
     @set:PropertyName("lon")
     @field:SerializedName("lon")
     var longitude: Double,
     @get:PropertyName("atl")
     @set:PropertyName("atl")
     @field:SerializedName("alt")
     var altitude: Double?,
     @get:PropertyName("accuracy")
     @field:SerializedName("accuracy")
     var accuracy: Double?,
     @get:PropertyName("speed")
     @field:SerializedName("speed")
     var speed: Double?,
     @get:PropertyName("bearing")
     @field:SerializedName("bearing")
     var bearing: Double?) : DataMessageBase() {

    // Used by mappers that need an empty instance; time defaults to the moment of construction,
    // altitude and accuracy to 0.0, while speed and bearing stay null.
    constructor() : this(Timestamp.now(), 0.0, 0.0, 0.0, 0.0, null, null)

    // The fix time and timeGenerated are printed separately; timeGenerated must be non-null or the
    // !! throws.
    override fun toString(): String {
        return ("DataMessageGPS { " +
                "latitude = " + latitude +
                ", longitude = " + longitude +
                ", altitude = " + altitude +
                ", locationTime = " + time.toLocalDateTime() +
                " accuracy = " + accuracy +
                ", speed = " + speed +
                ", bearing = " + bearing +
                ", timeGenerated = " + timeGenerated!!.toLocalDateTime() +
                ", importance = " + importance)
    }
}
