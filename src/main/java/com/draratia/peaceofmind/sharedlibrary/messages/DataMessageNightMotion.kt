/*
 * Reports whether motion was seen during night hours as a single flag, plus the timing and
 * importance inherited from DataMessageBase.
 */
package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

/**
 * Update on night time motion.
 * @param nightMotionDetected True if motion detected during night time hours
 */
class DataMessageNightMotion
    (@get:PropertyName("nightMotionDetected")
    @field:SerializedName("nightMotionDetected")
    var nightMotionDetected: Boolean) : DataMessageBase()
{
    // Gives mappers an instance to fill, starting with no motion detected.
    constructor() : this(false)

    // Needs a non-null timeGenerated, since the !! throws otherwise.
    override fun toString(): String {
        return ("DataMessageNightMotion {" +
                "nightMotionDetected = " + nightMotionDetected +
                ", timeGenerated = " + timeGenerated!!.toLocalDateTime() +
                ", importance = " + importance

                )
    }
}
