/*
 * Sends light level and inside pressure, stored as light and insidePressure, on top of the
 * DataMessageBase header.
 */
package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.timeGeneratedAsDateTime
import com.draratia.peaceofmind.sharedlibrary.utils.timeSentAsDateTime
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor on the JVM, which
 * Firestore deserializing relies on.
 */
class DataMessageEnvironment(

    // ===== Environment =====
    @PropertyName("light")
    @SerializedName("light")
    @JvmField
    var mLight: Double = 0.0,

    @PropertyName("insidePressure")
    @SerializedName("insidePressure")
    @JvmField
    var mInsidePressure: Double = 0.0,

) : DataMessageBase() {

    override fun toString(): String {
        return "DataMessageEnvironment {light = $mLight, " +
                "insidePressure = $mInsidePressure, " +
                "timeGenerated = ${this.timeGeneratedAsDateTime()}, " +
                "timeSent = ${this.timeSentAsDateTime()}, " +
                "importance = $importance" +
                "}"
    }


}
