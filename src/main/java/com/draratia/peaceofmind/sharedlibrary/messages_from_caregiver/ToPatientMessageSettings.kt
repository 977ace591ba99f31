package com.draratia.peaceofmind.sharedlibrary.messages_from_caregiver

import com.google.firebase.firestore.PropertyName

/**
 * Night hours a caregiver set for a pairing (0-23, end hour excluded; start > end wraps past
 * midnight). The defaults, 23 to 6, hold until the caregiver sends settings.
 */
class ToPatientMessageSettings(

    @PropertyName("nightStartTime")
    @JvmField
    var nightStartTime: Int = DEFAULT_NIGHT_START_HOUR,

    @PropertyName("nightEndTime")
    @JvmField
    var nightEndTime: Int = DEFAULT_NIGHT_END_HOUR,

    @PropertyName("_fromFirebaseId")
    @JvmField
    var fromFirebaseId: String = ""

) {
    // the type is fixed by the class; a stored value is dropped on read
    @get:PropertyName("_messageType")
    @set:PropertyName("_messageType")
    var messageType: CaregiverMessageType
        get() = CaregiverMessageType.SettingsMessageType
        set(value) {}

    // required for Firestore de-serializing
    constructor() : this(DEFAULT_NIGHT_START_HOUR, DEFAULT_NIGHT_END_HOUR, "")

    override fun toString(): String {
        return "ToPatientMessageSettings {nightStartTime = $nightStartTime, nightEndTime = $nightEndTime, " +
                "fromFirebaseId = $fromFirebaseId}"
    }

    companion object {
        const val DEFAULT_NIGHT_START_HOUR = 23
        const val DEFAULT_NIGHT_END_HOUR = 6
    }
}
