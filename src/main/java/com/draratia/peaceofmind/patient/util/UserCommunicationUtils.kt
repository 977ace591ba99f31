/*
 * Builds a string map describing the pairing and the patient's device, to be sent to caregivers.
 * Pairing keys are filled only when records exist; the app version, OS version and subscription
 * keys are always added.
 */
package com.draratia.peaceofmind.patient.util

import android.os.Build
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel

fun makeSendEmailInfo(
    allPairingRecordList: List<PairingBase.PairingRecord>,
    subscriptionLevel: SubscriptionLevel
): HashMap<String, String> {
    // get content to send to caregivers.

    val informationMap = HashMap<String, String>()
    if (allPairingRecordList.isNotEmpty()) {
        // Each id gets a trailing newline, and joinToString adds its default ", " separator, so
        // ids a and b give "a\n, b\n".
        informationMap["caregiver_firebase_id"] = allPairingRecordList.joinToString { "${it.caregiver_firebase_id}\n" }

        informationMap["caregiver_device_name"] = allPairingRecordList.joinToString { "${it.caregiver_device_name}\n" }
        
        informationMap["patient_firebase_id"] = allPairingRecordList.first().patient_firebase_id
        // Patient fields come from the first record only, and first() throws
        // NoSuchElementException if its device id or name list is empty.
        informationMap["patient_device_id"] = allPairingRecordList.first().patient_device_ids.first()
        informationMap["patient_device_name"] = allPairingRecordList.first().patient_device_names.first()
        informationMap["guid"] = allPairingRecordList.first().pairing_guid
    }


    informationMap["patient_app_version"] = "1.2.0.82"
    informationMap["patient_os_version"] = Build.VERSION.RELEASE
    informationMap["subscription_level"] = subscriptionLevel.getUserString()

    return informationMap
}
