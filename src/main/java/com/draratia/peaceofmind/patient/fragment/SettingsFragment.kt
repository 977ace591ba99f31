/*
 * Builds the patient app's settings screen from an XML preference resource and fills its summaries
 * with pairing GUIDs, Firebase and device ids, caregiver device details and the highest
 * subscription level. All of these values come from injected repositories and are set once when
 * the preferences are created, so later changes appear only when the screen is rebuilt. Clickable
 * entries open dialogs for sent messages, fake messages and disabling providers, clear stored
 * preferences, or, when the debug setting is on, stop the background sensor service as a sign-out.
 * The visibility of the sign-out entry and of the debug and info categories comes from
 * AppPreferences flags read at the same time.
 */
package com.draratia.peaceofmind.patient.fragment

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.text.HtmlCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.map
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat

import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.pages.DialogDisableProviders
import com.draratia.peaceofmind.patient.pages.DialogSendMessageList
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.repositories.RepSubscriptionCollectionPatient
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.pages.DialogMessageList
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.makeToast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

class SettingsFragment:
    PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener
{

    // Dependency injections
    private val appLogger: AppLogger by inject()
    private val appPreferences: AppPreferences by inject()
    private val repPairingInfo: RepPairingInfo by inject()
    private val repUserInfo: RepUserInfo by inject()
    private val messageScheduler: PatientMessageScheduler by inject()
    // Every injected field is resolved lazily by Koin on first access, not when the fragment is
    // constructed.
    private  val subscriptionInfoPatient: RepSubscriptionCollectionPatient by inject()

    // Touching messageScheduler here resolves it during construction. The inner map rebuilds each
    // emitted list as List<DataMessageBase> with the same elements, and the result is handed to
    // DialogMessageList on each click.
    private val dataMessage: LiveData<List<DataMessageBase>> =
        messageScheduler.sentMessages.map { it.map { message -> message } }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The preference hierarchy must be inflated before initPreferences runs, because every
        // findPreference lookup searches it. If the order were reversed, each lookup would return
        // null and the asserted ones would throw.
        setPreferencesFromResource(R.xml.preferences, rootKey)

        initPreferences()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appLogger.d(LOG_TAG, "FSD: fragmentSettings on create called with instance = $this")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // listView exists only once the view is created, so the background is set here rather than
        // in onCreatePreferences.
        initPreferencesBackground()
    }

    private fun initPreferencesBackground() {
        listView.background = AppCompatResources.getDrawable(requireContext(), R.color.white)
    }

    override fun onDetach() {
        super.onDetach()
        appLogger.d(LOG_TAG, "FSD: fragmentSettings on Detach called")
    }

    override fun onDestroy() {
        super.onDestroy()
        appLogger.d(LOG_TAG, "FSD: fragmentSettings on Destroy called with instance = $this")
    }

    private fun initPreferences() {

        // Pairing GUID
        val pPairingGuid: Preference? = findPreference(getString(R.string.preference_key_pairing_guid))
        pPairingGuid?.summary = getAllGuids()

        // Firebase Id (for debugging)
        val pFirebaseId: Preference? = findPreference(getString(R.string.preference_key_firebase_id))
        pFirebaseId?.summary = repUserInfo.firebaseId

        // Device Id (for debugging)
        val pDeviceId: Preference? = findPreference(getString(R.string.preference_key_device_id))
        pDeviceId?.summary = appPreferences.deviceID

        val pCaregiverDeviceInfo: Preference? = findPreference(getString(R.string.pref_caregiver_devices_key))
        // The caregiver text is built as HTML so device names show in bold and each field sits on
        // its own line.
        pCaregiverDeviceInfo?.summary = HtmlCompat.fromHtml(getAllCaregiverDeviceInfo(), HtmlCompat.FROM_HTML_MODE_LEGACY)

        // Max Caregiver subscription level
        val pCaregiverSubscriptionLevel: Preference? = findPreference(getString(R.string.pref_caregiver_subscription_max_level_key))
        pCaregiverSubscriptionLevel?.summary = getMaxSubscriptionLevel()


        // Show the sent messages
        val showMessages: Preference? = findPreference(getString(R.string.preference_key_show_sent_messages))
        showMessages?.isSelectable = true

        // Send a fake message to caregiver
        val sendFakeMessages: Preference? = findPreference(getString(R.string.preference_key_send_fake_message))
        sendFakeMessages?.isSelectable = true

        // Disable providers
        val disableProviders: Preference? = findPreference(getString(R.string.preference_key_disable_providers))
        disableProviders?.isSelectable = true

        // Clear shared preferences
        val clearPreferences: Preference = findPreference("pref_key_clear_shared_preferences")!!
        clearPreferences.isSelectable = true

        // Hook up the click actions to the preferences
        showMessages?.setOnPreferenceClickListener {
            // Each click creates a new dialog that observes the same mapped LiveData, so it shows
            // messages sent up to that moment and afterwards.
            DialogMessageList(dataMessage).show(requireActivity().supportFragmentManager, "DialogMessageList")
            true
        }
        sendFakeMessages?.setOnPreferenceClickListener {
            DialogSendMessageList(messageScheduler).show(requireActivity().supportFragmentManager, "DialogSendMessageList")
            true
        }
        disableProviders?.setOnPreferenceClickListener {
            DialogDisableProviders(messageScheduler).show(requireActivity().supportFragmentManager, "DialogDisableProviders")
            true
        }
        clearPreferences.setOnPreferenceClickListener {
            appPreferences.clearAllPreferences()
            makeToast(requireContext(), "Shared preferences cleared")
            true
        }


        // Sign out
        val pSignOut: Preference? = findPreference(getString(R.string.pref_sign_out_key))
        // The sign-out entry is asserted present and hidden first, and only the debug branch below
        // makes it visible again.
        pSignOut!!.isVisible = false

        // When the debug setting is off, the entry is removed from the screen's top level instead
        // of merely staying hidden.
        if(!appPreferences.isDebugSettingOn) {
            // Remove the sign out preference - it is only to be used when dev setting is on
            preferenceScreen.removePreference(pSignOut)
        } else {
            // Sign out is available - click will perform the sign out - set the listener
            pSignOut.isVisible = true
            pSignOut.isSelectable = true
            pSignOut.setOnPreferenceClickListener {
                performSignOut()
                true
            }
        }

        val debugCategory: PreferenceCategory? = findPreference(getString(R.string.preference_key_category_debug))
        // Both categories follow the build type, not the debug setting checked above.
        debugCategory?.isVisible = appPreferences.isDebugBuildType
        val infoCategory: PreferenceCategory? = findPreference(getString(R.string.preference_key_category_info))
        infoCategory?.isVisible = appPreferences.isDebugBuildType
    }

    private fun performSignOut() {
        appLogger.d(LOG_TAG, "Sign out requested from preferences screen")

        // Stop the service in the main thread
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // The launch runs in the view's lifecycle scope, so it is dropped if the view is
            // destroyed before it starts.
            ServiceSensors.stopBackgroundService(requireContext(), true)
        }
    }

    private fun getAllGuids(): String  {
        // Each GUID takes its own summary line, and an empty list yields an empty summary.
        return repPairingInfo.pairingGuids.joinToString(separator = "\n")
    }

    private fun getMaxSubscriptionLevel(): String {
        val levelsText = requireContext().resources
            .getStringArray(R.array.subscription_level_text)

        val maxLevel = subscriptionInfoPatient
            .maxSubscriptionLevelOrDefault

        // The enum ordinal indexes the string array, so the array needs an entry for every level.
        // For example, ordinal 2 selects the third string.
        return levelsText[maxLevel.ordinal]
    }

    private fun getAllCaregiverDeviceInfo(): String {

        // Full pairings
        val fullListOfDevices = repPairingInfo.pairedPairingRecordList
            .joinToString(separator = "<br>", prefix = "") { pr ->
                "<b>${pr.caregiver_device_name}</b><br>${pr.caregiver_firebase_id}<br>"
            }

        // Partial pairings
        val partialList = repPairingInfo.partiallyPairedPairingRecordList
            .joinToString(separator = "<br>", prefix = "") { pr ->
                "<b>Partial:${pr.caregiver_email}</b>"
            }

        // The two lists are joined with no separator between them. For one full pairing and one
        // partial pairing, the result is "<b>Name</b><br>id<br><b>Partial:email</b>". The trailing
        // <br> of the last full entry is what puts the partial entry on a new line.
        return fullListOfDevices + partialList
    }

    // This callback is empty, so any preference change it receives has no effect on this screen.
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }
}
