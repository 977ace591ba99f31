package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.timeSentAsDateTime
import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

/**
 * The patient has not walked for a number of hours.
 * @param hoursSinceLastWalk consecutive hours with (almost) no steps
 */
class DataMessageInactivity(

    // ===== Inactivity =====
    @PropertyName("hoursSinceLastWalk")
    @SerializedName("hoursSinceLastWalk")
    @JvmField
    var hoursSinceLastWalk: Int = 0

) : DataMessageBase() {

    // required for Firestore de-serializing
    constructor() : this(
        0,
    )

    override fun toString(): String {
        return "DataMessageInactivity {hoursSinceLastWalk = $hoursSinceLastWalk, " +
                "timeGenerated = ${this.timeGenerated!!.toLocalDateTime()}, timeSent = ${this.timeSentAsDateTime()}, " +
                "importance = $importance}"
    }

}
