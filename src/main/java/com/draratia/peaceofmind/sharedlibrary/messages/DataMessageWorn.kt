package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.timeSentAsDateTime
import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

/**
 * Whether the patient carries the phone. Only the Boolean is stored; the status is derived
 * from it.
 */
class DataMessageWorn(

    // ===== Worn =====
    @PropertyName("isDeviceWorn")
    @SerializedName("isDeviceWorn")
    @JvmField
    var mIsDeviceWorn: Boolean = false

) : DataMessageBase() {

    /**
     * Detection states of the worn provider. Only WORN and NOT_WORN are ever carried by a message.
     */
    enum class WornStatus {
        WORN,
        NOT_WORN,
        POSSIBLY_NOT_WORN,
        UNKNOWN;

        fun isWorn(): Boolean = this == WORN
    }

    // required for Firestore de-serializing
    constructor() : this(
        false,
    )

    /**
     * Derived from mIsDeviceWorn and not stored.
     */
    @Exclude
    fun getWornStatus(): WornStatus = if (mIsDeviceWorn) WornStatus.WORN else WornStatus.NOT_WORN

    override fun toString(): String {
        return "DataMessageWorn {isDeviceWorn = $mIsDeviceWorn, " +
                "timeGenerated = ${this.timeGenerated!!.toLocalDateTime()}, timeSent = ${this.timeSentAsDateTime()}}"
    }

}
