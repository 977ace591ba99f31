package com.draratia.peaceofmind.patient.util

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.activity.ActivityBase
import com.draratia.peaceofmind.patient.backend.BackendHelper
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase
import com.draratia.peaceofmind.sharedlibrary.communication.getCurrentDeviceId
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Checks for the conditions where this device is asked if the network record should be moved to
 * this device. This typically happens when the user if using a new device, and they answer "Yes"
 * to the question when logging in on the new device. The new device will call the network API
 * to take over the pairings.
 */
class SwitchToNewDeviceHelper(
    private val appLogger: AppLogger,
    private val backendHelper: BackendHelper
) {
    /**
     * Check if there are any pairing records associated with this device ID. If there are not, then
     * do any pairings on the device belong to a different device_id? If so, then offer to switch
     * The pairings to this device
     */
    suspend fun checkAndSwitchToNewDevice(activity: ActivityBase): Boolean {
        // The backend fetch runs on the caller's dispatcher, and only the handling of its result
        // moves to Main.
        val pairingRecordsForAllDevices = backendHelper.getAllPairingRecordsForPatientFirebaseId()
        return withContext(Dispatchers.Main) {
            // With no records on the server there is nothing to take over, so the caller is told
            // to continue.
            if (pairingRecordsForAllDevices.count() == 0) {
                appLogger.i(LOG_TAG, "Next: No pairing record, go to MainActivity Caregivers Tab")
                true
            } else {
                appLogger.i(
                    LOG_TAG,
                    "Next: PAIR_ Server contains ${pairingRecordsForAllDevices.count()} pairing records for all devices"
                )
                // if there are any pairings that do not belong to this device_id ask if this device should
                // take over this pairing
                val anotherPatientPairing = checkForAnotherPatient(activity.applicationContext, pairingRecordsForAllDevices)
                // A null result means every record already lists this device's ID, so no question
                // is asked.
                if (anotherPatientPairing == null) {
                    // this device has the pairings, return okay to continue
                    true
                } else if (!offerToSwitchPairingToAnotherDevice(activity)) {
                    // don't let those pairings took over by another device
                    activity.finish()
                    // The activity is already finishing, so returning false tells the caller not
                    // to navigate further.
                    false
                } else {
                    // overwrite the device_ids of the pairing records to this device
                    backendHelper.switchPairingsToCurrentDevice(pairingRecordsForAllDevices)

                    // now go to the correct activity on the main thread
                    withContext(Dispatchers.Main) {
                        activity.switchToCorrectActivityIfNeeded()
                    }
                    true
                }
            }
        }
    }

    /**
     * Ask if the user wants this pairing switched to this device.
     */
    private suspend fun offerToSwitchPairingToAnotherDevice(activity: ActivityBase): Boolean {
        appLogger.i(LOG_TAG, "Switch Device: Show the dialog to offer the switch")
        return withContext(Dispatchers.Main) {
            // The dialog cannot be cancelled, so the coroutine stays suspended until the user taps
            // Yes or No. Each button resumes it exactly once.
            suspendCoroutine { continuation ->
                AlertDialog.Builder(activity)
                    .setTitle(R.string.switch_to_another_device_title)
                    .setMessage(R.string.switch_to_another_device_message)
                    .setPositiveButton(activity.applicationContext.getString(R.string.string_yes)) { dialog, _ ->
                        dialog.dismiss()
                        continuation.resume(true)
                    }
                    .setNegativeButton(activity.applicationContext.getString(R.string.string_no)) { dialog, _ ->
                        dialog.dismiss()
                        continuation.resume(false)
                    }
                    .setCancelable(false)
                    .show()
            }
        }
    }

    /**
     * Check if the pairings belong to this device_id or to another device_id
     */
    private fun checkForAnotherPatient(
        context: Context,
        pairingRecordList: List<PairingBase.PairingRecord>
    ) : PairingBase.PairingRecord? {
        val currentDeviceID = getCurrentDeviceId(context)
        // A single record that does not list this device is enough to trigger the offer, even if
        // the others do list it.
        val anotherRecord = pairingRecordList.firstOrNull { currentDeviceID !in it.patient_device_ids }
        if (anotherRecord != null) {
            // This expects each record to carry at least one device name, because first() throws
            // on an empty list.
            appLogger.w(LOG_TAG, "Switch Device: Another device with this same login has created the pairing record: ${anotherRecord.patient_device_names.first()}")
        } else {
            appLogger.d(LOG_TAG, "Switch Device: All pairing records belong to this device: ${currentDeviceID}")
        }
        return anotherRecord
    }

}
