package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

/**
 * Data describing a change in location.
 * @param time The time of the location change
 * @param previousLatitude latitude before change
 * @param previousLongitude longitude before change
 * @param previousAltitude altitude before change
 * @param currentLatitude latitude after change
 * @param currentLongitude longitude after change
 * @param currentAltitude altitude after change
 * @param distanceMoved distance moved since last report
 * @param stepCountValid whether steps were available
 * @param stepCount steps taken during this time
 * @param onFoot whether the movement was on foot
 */
class DataMessageLocationChange
    (@get:PropertyName("time")
     @field:SerializedName("time")
     var time: Timestamp,
     @get:PropertyName("previousLatitude")
     @field:SerializedName("previousLatitude")
                var previousLatitude: Double,
     @get:PropertyName("previousLongitude")
     @field:SerializedName("previousLongitude")
                var previousLongitude: Double,
     @get:PropertyName("previousAltitude")
     @field:SerializedName("previousAltitude")
                var previousAltitude: Double?,
     @get:PropertyName("currentLatitude")
     @field:SerializedName("currentLatitude")
                var currentLatitude: Double,
     @get:PropertyName("currentLongitude")
     @field:SerializedName("currentLongitude")
                var currentLongitude: Double,
     @get:PropertyName("currentAltitude")
     @field:SerializedName("currentAltitude")
                var currentAltitude: Double?,
     @get:PropertyName("distanceMoved")
     @field:SerializedName("distanceMoved")
                var distanceMoved: Double,
     @get:PropertyName("stepCountValid")
     @field:SerializedName("stepCountValid")
                var stepCountValid: Boolean,
     @get:PropertyName("stepCount")
     @field:SerializedName("stepCount")
                var stepCount: Int,
     @get:PropertyName("onFoot")
     @field:SerializedName("onFoot")
                var onFoot: Boolean) : DataMessageBase(){

    // Firestore builds objects through a no-arg constructor before setting fields. The time is
    // now, and coordinates, altitudes and distance are zero. Altitudes are 0.0 rather than null.
    // stepCountValid is false, so the zero stepCount is not a real count.
    constructor() : this(Timestamp.now(), 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, false, 0, false)

    // Prints positions and distance only. The time, step fields and onFoot are left out.
    override fun toString(): String {
        // Throws if timeGenerated is null, so call it only after that has been set.
        return ("DataMessageLocationChange { " +
                "previousLatitude = " + previousLatitude +
                ", previousLongitude = " + previousLongitude +
                ", previousAltitude = " + previousAltitude +
                " currentLatitude = " + currentLatitude +
                ", currentLongitude = " + currentLongitude +
                ", currentAltitude = " + currentAltitude +
                ", distanceMoved = " + distanceMoved +
                ", timeGenerated = " + timeGenerated!!.toLocalDateTime() +
                ",importance = " + importance + "}")
    }
}
