/*
 * Sends battery level, charging state and AC plug state on top of the DataMessageBase header. They
 * are stored as batteryLevel, isCharging and isPluggedInToAC, even though the Kotlin fields start
 * with m. The no-argument constructor lets Firestore rebuild the message.
 */
package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.timeSentAsDateTime
import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

class DataMessageBattery(

    // ===== Battery =====
    @PropertyName("batteryLevel")
    @SerializedName("batteryLevel")
    @JvmField
    var mBatteryLevel: Int = 0,

    @PropertyName("isCharging")
    @SerializedName("isCharging")
    @JvmField
    var mIsCharging: Boolean = false,

    @PropertyName("isPluggedInToAC")
    @SerializedName("isPluggedInToAC")
    @JvmField
    var mIsPluggedIn: Boolean = false,

    ) : DataMessageBase() {

    // required for Firestore de-serializing
    constructor() : this(
        0,
        false,
        false,
    )

    /**
     * Throws a NullPointerException if timeGenerated has been set to null; the base constructor
     * fills it, so only a later assignment can clear it.
     */
    override fun toString(): String {
        return "DataMessageBattery {batteryLevel = $mBatteryLevel, " +
                "isCharging = $mIsCharging, isPluggedIn = $mIsPluggedIn, " +
                "timeGenerated = ${this.timeGenerated!!.toLocalDateTime()}, timeSent = ${this.timeSentAsDateTime()}}"
    }

}
