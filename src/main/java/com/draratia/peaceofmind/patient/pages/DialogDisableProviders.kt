/*
 * Shows a dialog of checkboxes where checking one disables a message provider, plus one checkbox
 * that turns the location reader off. Data binding sets this fragment as the layout's viewmodel,
 * so the layout's click handlers call the public methods here. onStart copies the stored states
 * into the scheduler's map and then onto the checkboxes. Each click or bulk action updates the
 * map, applies it to the scheduler and saves the new state in preferences.
 */
package com.draratia.peaceofmind.patient.pages

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.fragment.app.DialogFragment
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.databinding.DialogDisableProvidersBinding
import com.draratia.peaceofmind.patient.providers.MessageProviderType
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.childrenRecursiveSequence
import org.koin.android.ext.android.inject
import org.koin.core.component.KoinComponent
import org.koin.java.KoinJavaComponent

/**
 * Each provider checkbox is tagged "checkboxGroup" and labelled with a MessageProviderType name.
 * Checked means the provider is disabled, and that state is kept in both the scheduler's map and
 * AppPreferences. The default lets the system re-create the dialog after a rotation or a process
 * restore.
 */
class DialogDisableProviders(private val messageScheduler: PatientMessageScheduler = KoinJavaComponent.get(PatientMessageScheduler::class.java)) : DialogFragment(), KoinComponent {
    /**
     * Null until onCreateDialog runs, so the safe calls below do nothing before the dialog exists.
     */
    private var dialogRoot: View? = null
    private val appLogger: AppLogger by inject()
    private val pfs: AppPreferences by inject()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Get the layout inflater
        val inflater = requireActivity().layoutInflater
        val dialogBinding: DialogDisableProvidersBinding = DialogDisableProvidersBinding.inflate(inflater, null, false)
        // Exposing the fragment as the viewmodel is what routes the layout's click attributes to
        // filterCheckboxClicked and the other handlers below.
        dialogBinding.viewmodel = this
        dialogBinding.lifecycleOwner = this
        dialogRoot = dialogBinding.root

        return AlertDialog.Builder(activity, R.style.MessageListDialogTheme)
            .setView(dialogRoot)
            .create()
    }

    fun filterCheckboxClicked(view: View) {
        // Has the checkbox just been checked?
        val checked: Boolean = (view as CheckBox).isChecked
        appLogger.i(LOG_TAG, "Check box checked $checked for view ${view.text}")

        // The location reader box is not a provider, so it returns early before valueOf. Checked
        // means disabled, so its state is stored inverted, for example checked true gives
        // debugGPSReaderEnabled false.
        if (view.id == R.id.checkbox_disable_location_reader) {
            pfs.debugGPSReaderEnabled = !checked
            pfs.saveCheckedStateReader(view.text.toString(), checked)
            return
        }

        // valueOf throws IllegalArgumentException unless the checkbox label matches an enum
        // constant name exactly.
        val MessageProviderType: MessageProviderType = MessageProviderType.valueOf(view.text.toString())
        messageScheduler.providerDisabledMap[MessageProviderType] = checked
        // The map entry is written first so that applying it includes this click.
        messageScheduler.applyProviderDisabledMap()

        appLogger.d(LOG_TAG, "all providers with values = ${messageScheduler.providerDisabledMap} and ${messageScheduler.filteredProviders.size}")
        pfs.saveCheckedState(MessageProviderType, checked)
    }

    override fun onStart() {
        super.onStart()

        // get last state of checkboxes from disk
        for (MessageProviderType in MessageProviderType.values()) {
            // Only the map is refreshed here, one entry per enum constant. The checkboxes are then
            // set from the same stored values.
            messageScheduler.providerDisabledMap[MessageProviderType] = pfs.loadCheckedState(MessageProviderType)
        }
        showSavedCheckedState()
    }

    /**
     * Loads the saved state from @link #loadCheckedState and shows those
     */
    private fun showSavedCheckedState() {
        // Tagged boxes are tested first because they are CheckBoxes too. Any untagged CheckBox,
        // such as the reader box, takes its stored state by label instead.
        dialogRoot?.childrenRecursiveSequence()?.forEach { child ->
            if (child.tag == "checkboxGroup") {
                val checkBox = child as CheckBox
                val MessageProviderType: MessageProviderType = MessageProviderType.valueOf(checkBox.text.toString())
                checkBox.isChecked = pfs.loadCheckedState(MessageProviderType)
            } else if (child is CheckBox) {
                child.isChecked = pfs.loadReadersCheckedState(child.text.toString())
            }
        }
    }

    /**
     * Every provider gets the same value, the map is applied once and only the tagged boxes are
     * redrawn. The reader box and its stored state are left unchanged.
     */
    private fun setCheckboxes(checked: Boolean) {
        for (MessageProviderType in MessageProviderType.values()) {
            messageScheduler.providerDisabledMap[MessageProviderType] = checked
        }
        messageScheduler.applyProviderDisabledMap()

        dialogRoot?.childrenRecursiveSequence()?.forEach { child ->
            if (child.tag == "checkboxGroup") {
                (child as CheckBox).isChecked = checked
            }
        }
        saveAllCheckedStates(checked)
    }

    private fun saveAllCheckedStates(checked: Boolean) {
        // Saves every provider in one call, matching the map written in setCheckboxes.
        pfs.saveCheckedStates(MessageProviderType.values().toList(), checked)
    }

    fun checkAllClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        setCheckboxes(checked = true)
    }

    fun closeClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        dismiss()
    }

    fun clearAllClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        setCheckboxes(checked = false)
    }

    /**
     * Clicking this has no effect.
     */
    fun shareClicked(@Suppress("UNUSED_PARAMETER") view: View) {
    }
}
