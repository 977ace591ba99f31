package com.draratia.peaceofmind.sharedlibrary.communication

import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

// this is what comes from generating a pairing code, originates from caregiver.
class PairingRequestFromCaregiver (
            // identification of the caregiver that is requesting to be paired
            @get:PropertyName("_caregiverFirebaseId") @set:PropertyName("_caregiverFirebaseId")    var caregiver_firebase_id: String,
            @get:PropertyName("caregiver_device_name") @set:PropertyName("caregiver_device_name")   var caregiver_device_name: String,
            @get:PropertyName("caregiver_email") @set:PropertyName("caregiver_email")   var caregiver_email: String,
            @get:PropertyName("caregiver_mobile_platform") @set:PropertyName("caregiver_mobile_platform")   var caregiver_mobile_platform: MobilePlatform,
            @get:PropertyName("caregiver_device_id") @set:PropertyName("caregiver_device_id")   var caregiver_device_id: String,

            // identification of the person that caregiver is going to help.
            @get:PropertyName("patient_email") @set:PropertyName("patient_email")   var patient_email: String,

            @get:PropertyName("_timeGenerated") @set:PropertyName("_timeGenerated")   var time_generated: Timestamp?,
            @get:PropertyName("new_record") @set:PropertyName("new_record")  var new_record: Boolean = true
    ){
    /**
     * Firestore needs a no-arg constructor to deserialize. The fields start empty, the platform
     * starts as Unknown, and new_record keeps its default of true.
     */
    @Suppress("unused")
    constructor(): this("", "", "", MobilePlatform.Unknown, "", "", null)

    // short form for log lines: who asks, from which device
    fun describePairingRequest(): String = "$caregiver_email ($caregiver_device_name)"

    override fun toString(): String {
        // The device id is labelled caregiver_deviec_id in this text, and new_record is printed
        // after the closing parenthesis.
        return "PairingRequestFromCaregiver(" +
                "caregiver_firebase_id='$caregiver_firebase_id', " +
                "caregiver_device_name='$caregiver_device_name', " +
                "caregiver_deviec_id='$caregiver_device_id', " +
                "patient_email='$patient_email', " +
                "time_generated=$time_generated), " +
                "new=$new_record"
    }
}
