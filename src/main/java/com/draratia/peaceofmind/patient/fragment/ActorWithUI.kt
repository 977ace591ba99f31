/*
 * Runs the patient-side pairing actions that need both backend calls and on-screen feedback, bound
 * to one AppCompatActivity that must also be an ActivityBase. Each suspend method does backend and
 * email work on Dispatchers.IO and goes back to the main thread for toasts, dialogs and the
 * progress spinner. Creating a pairing by email, accepting a caregiver's request and offering a
 * device switch all first ask SwitchToNewDeviceHelper and stop if the user declines. Collaborators
 * come lazily from Koin, so Koin must be started before any of them is first used.
 */
package com.draratia.peaceofmind.patient.fragment

import android.app.AlertDialog
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.activity.ActivityBase
import com.draratia.peaceofmind.patient.backend.BackendHelper
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.util.SwitchToNewDeviceHelper
import com.draratia.peaceofmind.sharedlibrary.communication.AppCommunicationHelper
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase
import com.draratia.peaceofmind.sharedlibrary.communication.PairingRequestFromCaregiver
import com.draratia.peaceofmind.sharedlibrary.communication.PairingResult
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMAnalyticsHelper
import com.draratia.peaceofmind.sharedlibrary.utils.UIEventType
import com.draratia.peaceofmind.sharedlibrary.utils.makeToast
import com.draratia.peaceofmind.sharedlibrary.utils.onUiThread
import com.draratia.peaceofmind.sharedlibrary.views.ProgressSpinner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ActorWithUI(val activity: AppCompatActivity) : IActorWithUI, KoinComponent {
    /**
     * Each injected field is resolved from Koin on first access, not when the class is
     * constructed.
     */
    val appLogger: AppLogger by inject()
    val backendHelper: BackendHelper by inject()
    val appCommunicationHelper: AppCommunicationHelper by inject()
    val repUserInfo: RepUserInfo by inject()
    val repPairingInfo: RepPairingInfo by inject()
    val analyticsHelper: PMAnalyticsHelper by inject()
    private val switchToNewDeviceHelper: SwitchToNewDeviceHelper by inject()

    /**
     * Returns true only when the backend reports PAIRED_SUCCESSFULLY; it returns false when the
     * user declines the device switch or when an error message is shown.
     */
    override suspend fun makePartialPairingRecordAndEmail(caregiverEmail: String): Boolean {
        // The cast throws ClassCastException if the activity is not an ActivityBase.
        val doPartialPairing = switchToNewDeviceHelper.checkAndSwitchToNewDevice(activity as ActivityBase)
        if (!doPartialPairing) {
            appLogger.i(LOG_TAG, "Another device already has a pairing record and user refuses to switch, finish the activity and exit")
            // App already has a paired record, user clicked cancel on dialog
            return false
        }
        // if user did not cancel, we can continue with pairing by email
        val results = withContext(Dispatchers.IO + NonCancellable) {
            // The enclosing IO block runs under NonCancellable, so cancelling the caller does not
            // interrupt it; it yields a message to show for a problem, or null for success.
            val ret = backendHelper.makePartialPairingRecord(caregiverEmail)
            appLogger.d(LOG_TAG, "WPR: makePartialPairingRecordAndEmail returned with $ret")
            return@withContext when {
                // getOrNull gives null for a failed Result, so a backend failure matches none of
                // the three cases and ends in the else branch with the pair_status_failed message.
                ret.getOrNull() == PairingResult.ALREADY_PAIRED_FULLY -> {
                    String.format(
                        activity.getString(R.string.pair_status_already_fully_paired),
                        caregiverEmail
                    )
                }
                ret.getOrNull() == PairingResult.ALREADY_PAIRED_EMAIL_ONLY -> {
                    String.format(
                        activity.getString(R.string.pair_status_already_email_paired),
                        caregiverEmail
                    )
                }
                ret.getOrNull() == PairingResult.PAIRED_SUCCESSFULLY -> {
                    appLogger.i(
                        LOG_TAG,
                        "makeEmailOnlyPairingRecord paired successfully with email  $caregiverEmail"
                    )
                    // The block runs on IO, so the toast has to switch to Main.
                    withContext(Dispatchers.Main) { activity.makeToast(
                        activity.getString(R.string.pair_email_success, caregiverEmail),
                        Toast.LENGTH_LONG
                    ) }
                    // Send email to caregiver with a deep link to approve Partial pairing
                    val pairingRecord = repPairingInfo.getPairingRecordForCaregiverEmail(caregiverEmail)
                    // The new record is read back by caregiver email to get its guid; if it is
                    // missing, no invitation is sent but the method still reports success.
                    val pairingGuid = pairingRecord?.pairing_guid
                    if (pairingGuid != null) {
                        val deepLinkAndroid = generateDeepLink(pairingGuid)
                        val deepLinkIos = generateDeepLinkForIos(pairingGuid)
                        // The body is formatted with the user's email, both deep links and
                        // URL_ENCODING_SLASH, in that order.
                        appCommunicationHelper.sendGenericEmail(caregiverEmail,
                            activity.getString(R.string.invitation_to_join_peace_of_mind_text),
                            activity.getString(
                                R.string.pairing_invitation_email_body_patient_html,
                                repUserInfo.email,
                                deepLinkAndroid,
                                deepLinkIos,
                                URL_ENCODING_SLASH
                            )
                        )
                    } else {
                        appLogger.w(LOG_TAG, "Pairing guid was deleted right after creating when offline")
                    }
                    // Null marks success, so no dialog is shown afterwards.
                    return@withContext null
                }
                else -> {
                    appLogger.w(
                        LOG_TAG,
                        "makeEmailOnlyPairingRecord returned ${ret.getOrNull()} when pairing with email $caregiverEmail"
                    )
                    String.format(activity.getString(R.string.pair_status_failed), caregiverEmail)
                }
            }
        }
        // Any non-null message is shown in a dialog with only an OK button.
        if (results != null) {
            // Do not pair if there were errors, show message to user.
            onUiThread {
                AlertDialog.Builder(activity)
                    .setMessage(results)
                    .setPositiveButton(R.string.ok) { _, _ -> }
                    .show()
            }
        }
        // True exactly when the IO block returned null.
        return results == null
    }

    /**
     * Asks the backend to remove the pairing and reports the outcome with a toast; the caregiver
     * is emailed only when removal succeeds.
     */
    override suspend fun performUnpair(pairingRecord: PairingBase.PairingRecord) {
        withContext(Dispatchers.IO) {
            val ret = backendHelper.removePairingRecordFromPatient(pairingRecord)
            if (ret) {
                // Analytics, log and toast run through onUiThread tied to the activity's
                // lifecycleScope.
                onUiThread(lifecycle = activity.lifecycleScope) {
                    analyticsHelper.logUIEvent(UIEventType.Click, "Unpaired")
                    appLogger.i(
                        LOG_TAG,
                        "Successfully unpaired ${pairingRecord.caregiver_email}"
                    )
                    activity.makeToast(
                        "Successfully unpaired ${pairingRecord.caregiver_email}",
                        Toast.LENGTH_LONG
                    )
                }
                // Sent from the IO context after the UI work has been handed to onUiThread.
                sendRemoveEmailToCaregiver(pairingRecord.caregiver_email)
            } else {
                // On failure only a toast and a log entry follow; no email is sent.
                withContext(Dispatchers.Main) { activity.makeToast("Failed to unpair ${pairingRecord.caregiver_email}", Toast.LENGTH_LONG) }
                appLogger.i(LOG_TAG, "Failed to unpair ${pairingRecord.caregiver_email}")
            }
        }
    }

    /**
     * Pairs from a caregiver's request after the device-switch check; unlike the email path, the
     * check runs inside the IO context, and the outcome is only shown as a toast.
     */
    override suspend fun makePairingRecordFromRequestAndDelete(pairingRequestFromCaregiver: PairingRequestFromCaregiver) {
        withContext(Dispatchers.IO) {
            val doPartialPairing = switchToNewDeviceHelper.checkAndSwitchToNewDevice(activity as ActivityBase)
            if (!doPartialPairing) {
                appLogger.i(
                    LOG_TAG,
                    "Another device already has a pairing record and user refuses to switch, finish the activity and exit"
                )
                // App already has a paired record, user clicked cancel on dialog
                return@withContext
            }
            // if user did not cancel, we can continue with pairing by request
            val returnCode = backendHelper.pairUsingPairingRequest(pairingRequestFromCaregiver)
            // A failed Result shows no message at all; only a successful Result is mapped to a
            // toast.
            if (returnCode.isSuccess) {
                val results = returnCode.getOrNull()
                val resultsMessage = when {
                    results == PairingResult.PAIRED_SUCCESSFULLY -> {
                        appLogger.i(LOG_TAG, "Bugfender: successfully paired from Partial pairing")
                        activity.getString(R.string.pairing_result_success, pairingRequestFromCaregiver.caregiver_email)
                    }

                    results == PairingResult.ALREADY_PAIRED_FULLY -> {
                        activity.getString(R.string.pairing_result_already_paired, pairingRequestFromCaregiver.caregiver_email)
                    }

                    // RECORD_EXPIRED covers requests that expired or were revoked, as the log line
                    // says.
                    results == PairingResult.RECORD_EXPIRED -> {
                        appLogger.i(LOG_TAG, "pairing request has expired or revoked")
                        activity.getString(R.string.pairing_result_revoked, pairingRequestFromCaregiver.caregiver_email)
                    }

                    else -> {
                        appLogger.w(LOG_TAG, "Bugfender: Failed to pair from Partial pairing with code $results")
                        // The raw result is put into the message, so an unlisted PairingResult
                        // shows by its name.
                        activity.getString(R.string.pairing_result_failed, pairingRequestFromCaregiver.caregiver_email, results.toString())
                    }
                }
                withContext(Dispatchers.Main) { activity.makeToast(resultsMessage, Toast.LENGTH_LONG) }
            }
        }
    }

    /**
     * Deletes a caregiver's pairing request while a spinner is on screen; a failure is logged but
     * not shown to the user.
     */
    override suspend fun deletePairingRequestRecord(pairingRequest: PairingRequestFromCaregiver) {
        val progressSpinner = showSpinner()
        // Both showing the spinner and the deletion run under NonCancellable, so cancelling the
        // caller stops neither of them.
        withContext(Dispatchers.IO + NonCancellable) {
            val deletedSuccessfully = backendHelper.deleteFromCaregiverPairingRequest(pairingRequest)
            if (deletedSuccessfully.isFailure) {
                // isFailure guarantees exceptionOrNull is non-null, so the !! holds here.
                appLogger.e(
                    deletedSuccessfully.exceptionOrNull()!!,
                    LOG_TAG,
                    "Filed to delete pairing request record"
                )
                // This leaves only the withContext block, so hideSpinner still runs after a
                // failure.
                return@withContext
            }
            appLogger.i(LOG_TAG, "Bugfender: Delete pairing request from list")
        }
        hideSpinner(progressSpinner)
    }

    /**
     * Returns the user's choice; on refusal it also finishes the activity, so callers should not
     * keep using it after a false result.
     */
    override suspend fun offerToSwitchToOtherDeviceIfNeeded(): Boolean {
        val doPartialPairing = switchToNewDeviceHelper.checkAndSwitchToNewDevice(activity as ActivityBase)
        if (!doPartialPairing) {
            appLogger.i(LOG_TAG, "Another device already has a pairing record and user refuses to switch, finish the activity and exit")
            // App already has a paired record, user clicked cancel on dialog => exit activity
            activity.finish()
        }
        return doPartialPairing
    }

    /**
     * The spinner is a view operation, so it is hidden on Main.
     */
    private suspend fun hideSpinner(progressSpinner: ProgressSpinner) {
        withContext(Dispatchers.Main) {
            progressSpinner.hideProgressSpinner()
        }
    }

    /**
     * Creates and shows a new spinner with the "please wait" text and returns it, so the caller
     * can hide it later.
     */
    private suspend fun showSpinner(): ProgressSpinner {
        return withContext(Dispatchers.Main + NonCancellable) {
            val spinner = ProgressSpinner()
            spinner.showProgressSpinner(activity, activity.getString(R.string.please_wait_text))
            spinner
        }
    }

    // Notifies the caregiver by email that the pairing was removed
    private suspend fun sendRemoveEmailToCaregiver(caregiverEmail: String) {
        // The removal text is formatted with the patient's own email from RepUserInfo.
        withContext(Dispatchers.IO) {
            appCommunicationHelper.sendGenericEmail(caregiverEmail,
                                                    activity.getString(R.string.pairing_was_removed_text),
                                                    activity.getString(R.string.remove_caregiver_email_text, repUserInfo.email))
        }
    }

    // Builds the caregiver deep links for the given pairing guid
    fun generateDeepLink(pairingGuid: String): String {
        return appCommunicationHelper.generateDeepLinkForCaregiver(pairingGuid)
    }

    /**
     * Same as generateDeepLink, but for the iOS caregiver app.
     */
    fun generateDeepLinkForIos(pairingGuid: String): String {
        return appCommunicationHelper.generateDeepLinkForIosCaregiver(pairingGuid)
    }

    companion object {
        /**
         * "%2F" is the percent-encoded slash; it is passed as a format argument to the invitation
         * email body.
         */
        const val URL_ENCODING_SLASH = "%2F"
    }
}
