/*
 * Reports a detected fall as an Int intensity stored under the key fallDetected, and marks itself
 * for immediate sending.
 */
package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

open class DataMessageFall(
    @get:PropertyName("fallDetected")
    @field:SerializedName("fallDetected")
     var mFallIntensity: Int)
    : DataMessageBase()
{
    constructor() : this(0) {
    }

    /**
     * Runs for both constructors, since the no-argument one delegates to the primary, so every
     * fall message starts as SendNow.
     */
    init{
        urgency = Urgency.SendNow
    }



    override fun toString(): String {
        return ("DataMessageFall {" +
                "fallIntensity = " + mFallIntensity +
                ", timeGenerated = " + timeGenerated!!.toLocalDateTime() +
                ", importance = " + importance)
    }
}
