/*
 * Shows a dialog whose continue button records in preferences that the background warning was
 * accepted and then asks the host WarnBackgroundActivity to switch activities. The quit button
 * finishes the whole host activity. The binding is inflated and both click listeners are attached
 * in onCreateDialog, before the dialog is built.
 */
package com.draratia.peaceofmind.patient.pages

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.activity.WarnBackgroundActivity
import com.draratia.peaceofmind.patient.databinding.DialogRefusedOptPhonesBinding
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.utils.PMAnalyticsHelper
import org.koin.java.KoinJavaComponent

class RefusedOptPhonesDialog(
    // The defaults let the system re-create the dialog after a rotation or a process restore.
    val appPreferences: AppPreferences = KoinJavaComponent.get(AppPreferences::class.java),
    val pmsPMAnalyticsHelper: PMAnalyticsHelper = KoinJavaComponent.get(PMAnalyticsHelper::class.java)
) : DialogFragment() {

    /**
     * Assigned in onCreateDialog. setupUi must run after that assignment, or reading it throws.
     */
    private lateinit var dialogBinding: DialogRefusedOptPhonesBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val inflater = requireActivity().layoutInflater
        dialogBinding = DialogRefusedOptPhonesBinding.inflate(inflater, null, false)

        val builder = AlertDialog.Builder(activity, R.style.MessageListDialogTheme).setView(dialogBinding.root)

        // Runs after the binding is inflated, so the buttons it wires are the ones placed in the
        // dialog's view.
        setupUi()

        // Create the AlertDialog object and return it
        return builder.create()
    }

    private fun setupUi() {
        dialogBinding.refusedPhonesDialogContinueButton.setOnClickListener {
            // The flag is stored before the redirect starts.
            saveBackgroundWarningAcknowledgement()
            redirectToNextActivity()
        }
        dialogBinding.refusedPhonesDialogQuitButton.setOnClickListener {
            // This ends the host activity, not just the dialog.
            requireActivity().finish()
        }
    }

    private fun saveBackgroundWarningAcknowledgement() {
        appPreferences.backgroundWarningAccepted = true
    }

    /**
     * The cast throws ClassCastException if the dialog is hosted by any activity other than
     * WarnBackgroundActivity.
     */
    private fun redirectToNextActivity() {
        (requireActivity() as WarnBackgroundActivity).switchToCorrectActivityIfNeeded()
    }
}
