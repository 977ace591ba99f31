package com.draratia.peaceofmind.sharedlibrary.messages_from_caregiver

import com.google.firebase.firestore.PropertyName

/**
 * Refresh request from a caregiver; the patient answers with fresh messages to that caregiver's
 * device. The header keys follow the data messages' "_" convention.
 */
class ToPatientMessagePullToRefresh(

    @PropertyName("_fromFirebaseId")
    @JvmField
    var fromFirebaseId: String = "",

    @PropertyName("_fromDeviceId")
    @JvmField
    var fromDeviceId: String = ""

) {
    // the type is fixed by the class; a stored value is dropped on read
    @get:PropertyName("_messageType")
    @set:PropertyName("_messageType")
    var messageType: CaregiverMessageType
        get() = CaregiverMessageType.PullToRefreshMessage
        set(value) {}

    // required for Firestore de-serializing
    constructor() : this("", "")

    override fun toString(): String {
        return "ToPatientMessagePullToRefresh {fromFirebaseId = $fromFirebaseId, fromDeviceId = $fromDeviceId}"
    }
}
