package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.timeSentAsDateTime
import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

/**
 * The monitoring service started or stopped. The Kotlin fields keep an m prefix while the stored
 * and JSON names drop it.
 */
class DataMessageServiceLifecycle(

    // ===== Service lifecycle =====
    @PropertyName("serviceStarting")
    @SerializedName("serviceStarting")
    @JvmField
    var mServiceStarting: Boolean = false,

    @PropertyName("serviceStopping")
    @SerializedName("serviceStopping")
    @JvmField
    var mServiceStopping: Boolean = false,

    ) : DataMessageBase() {

    // required for Firestore de-serializing
    constructor() : this(
        false,
        false,
    )

    override fun toString(): String {
        return "DataMessageServiceLifecycle {serviceStarting = $mServiceStarting, " +
                "serviceStopping = $mServiceStopping, " +
                "timeGenerated = ${this.timeGenerated!!.toLocalDateTime()}, timeSent = ${this.timeSentAsDateTime()}}"
    }

}
