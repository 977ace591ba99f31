/*
 * Sends the user's detected activity as one extra field on top of the DataMessageBase header, and
 * its no-argument constructor, which defaults to Idle, lets Firestore rebuild it.
 */
package com.draratia.peaceofmind.sharedlibrary.messages

import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

class DataMessageActivity(

    // ===== Activity =====
    @PropertyName("detectedActivity")
    @SerializedName("detectedActivity")
    @JvmField
    var detectedActivity: UserActivityType = UserActivityType.Idle

) : DataMessageBase() {

    // required for Firestore de-serializing
    constructor() : this(
        UserActivityType.Idle,
    )

    override fun toString(): String {
        return "DataMessageActivity {detectedActivity=$detectedActivity}, importance = $importance"

    }

}
