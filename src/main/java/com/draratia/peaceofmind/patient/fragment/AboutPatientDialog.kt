package com.draratia.peaceofmind.patient.fragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AboutPatientDialog : DialogFragment(), KoinComponent {
    private val appLogger: AppLogger by inject()
    private val appPreferences: AppPreferences by inject()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context: Context = requireContext()
        // Get the layout inflater
        val inflater = LayoutInflater.from(context)
        // No parent is passed, so layout params on the root element are ignored; the AlertDialog
        // sizes the view through setView.
        val view = inflater.inflate(R.layout.about_patient_dialog, null, false)

        // Get the version tv and insert the versionName
        val versionTextView = view.findViewById<TextView>(R.id.about_dialog_patient_version)
        versionTextView.text = "1.2.0.82 (1282)"

        // If we are in a debug mode, show the build type to help debug some issues
        val buildTypeLabel = view.findViewById<TextView>(R.id.about_patient_build_type_label)
        val buildTypeText = view.findViewById<TextView>(R.id.about_patient_build_type_text)
        // Label and text switch together; GONE keeps the hidden rows from taking space.
        if (appPreferences.isDebugBuildType()) {
            buildTypeLabel.visibility = View.VISIBLE
            buildTypeText.visibility = View.VISIBLE
        } else {
            buildTypeLabel.visibility = View.GONE
            buildTypeText.visibility = View.GONE
        }

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        val builder = AlertDialog.Builder(context)
            .setView(view)
            .setNeutralButton(context.getString(R.string.string_close)) { di, _ ->
                // User cancelled the dialog
                di.dismiss()
            }
            .setPositiveButton(context.getString(R.string.string_attributions)) { di, _ ->
                // User selects the show attributions
                showAttributions()
                // Runs before dismiss because showAttributions() calls requireContext(), which
                // throws once this fragment is no longer attached.
                di.dismiss()
            }.setNegativeButton(context.getString(R.string.privacy_policy)) { di, _ ->
                setPrivacyButton()
                // Runs before dismiss because startActivity() needs this fragment still attached
                // to its host.
                di.dismiss()
            }
        // Create the AlertDialog object and return it
        return builder.create()
    }



    private fun setPrivacyButton() {
        val uri: Uri =
            Uri.parse("https://app-vendor.example/privacy%20policy.html")
        val intent: Intent = Intent()
        intent.setAction(Intent.ACTION_VIEW)
        // Limits matches to activities that accept links opened from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.setData(uri)
        // startActivity() throws ActivityNotFoundException when no installed app can handle the
        // view intent.
        startActivity(intent)
    }


    private fun showAttributions() {
        // The dialog has no view passed, we will inflate the attributions_dialog to define its view
        // and pass it into the builder.
        val context = requireContext()
        val attributionsView = LayoutInflater.from(requireContext())
            .inflate(R.layout.attributions_dialog, null, false)
        val builder = AlertDialog.Builder(context)
            .setView(attributionsView)
            .setPositiveButton(context.getString(R.string.ok)) { di, _ ->
                // User confirms and we close the dialog
                di.dismiss()
            }
        // Set all of the links into the properly labeled tvs
        setLinksForAttributionDialog(attributionsView)
        // Create and present the dialog
        val attributionDialog = builder.create()
        // Shown directly rather than as a DialogFragment, so it is not recreated after a
        // configuration change.
        attributionDialog.show()
    }

    private fun setLinksForAttributionDialog(attributionsView: View) {
        // Without LinkMovementMethod the links in these texts are drawn but do not respond to
        // taps.
        attributionsView.findViewById<TextView>(R.id.attribution_heat_beat).movementMethod =
            LinkMovementMethod.getInstance()
        attributionsView.findViewById<TextView>(R.id.attribution_google).movementMethod =
            LinkMovementMethod.getInstance()
        attributionsView.findViewById<TextView>(R.id.attribution_freepik).movementMethod =
            LinkMovementMethod.getInstance()
        attributionsView.findViewById<TextView>(R.id.attribution_prettycons).movementMethod =
            LinkMovementMethod.getInstance()
        attributionsView.findViewById<TextView>(R.id.attribution_those_icons).movementMethod =
            LinkMovementMethod.getInstance()
    }

    companion object {
        /**
         * A DialogFragment is recreated through its no-argument constructor, so any future inputs
         * must go in arguments.
         */
        fun newInstance(): AboutPatientDialog {
            return AboutPatientDialog()
        }
    }
}
