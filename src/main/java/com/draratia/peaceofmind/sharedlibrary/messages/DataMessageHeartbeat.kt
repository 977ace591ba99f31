/*
 * Numbered keep-alive message: each instance takes a serial number from a counter shared by the
 * whole class.
 */
package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

class DataMessageHeartbeat : DataMessageBase() {

    // Each heartbeat takes the next serial number
    @get:PropertyName("serialNumber")
    @field:SerializedName("serialNumber")
    var mSerialNumber: Long = serialNumber++

    override fun toString(): String {
        return ("DataMessageHeartbeat {" +
                "serialNumber = " + mSerialNumber +
                ", timeGenerated = " + timeGenerated!!.toLocalDateTime() +
                ", timeSent = " + timeSent?.toLocalDateTime() +"}")
    }

    companion object {
        /**
         * Starts at 0 and grows by one with every construction, so the first heartbeat gets 0 and
         * the next one 1.
         */
        var serialNumber : Long = 0
    }
}
