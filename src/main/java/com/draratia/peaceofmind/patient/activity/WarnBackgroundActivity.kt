/*
 * Warns the user that battery optimization may stop the app in the background, and holds them on
 * this screen until they acknowledge it. The confirm checkbox turns the Continue button on and
 * off. Continue checks the optimization status live: if it is off, the acknowledgement is saved
 * and routing is handed to the ActivityBase logic; if not, a dialog lets the user go on anyway or
 * open settings. onResume runs the same check, so this screen is skipped once optimization is
 * found disabled. The companion showActivity is the entry point and replaces the calling activity.
 */
package com.draratia.peaceofmind.patient.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.pages.RefusedOptPhonesDialog
import com.draratia.peaceofmind.patient.repositories.RepositorySystemStatus
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.communication.AppCommunicationHelper
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.PMAnalyticsHelper
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.isFinishingOrDestroyed
import com.draratia.peaceofmind.sharedlibrary.utils.openOptimizationSettings
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class WarnBackgroundActivity : ActivityBase(), KoinComponent {
    /**
     * Koin resolves these lazily on first access, so each one must be registered before onCreate
     * uses it.
     */
    private val appPreferences: AppPreferences by inject()
    private val pmAnalyticsHelper: PMAnalyticsHelper by inject()
    private val appLogger: AppLogger by inject()
    private val repSystemStatus: RepositorySystemStatus by inject()
    private val appCommunicationHelper: AppCommunicationHelper by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warn)
        val buttonLearn = findViewById<Button>(R.id.ButtonLearnHow)
        // Starts a browsable VIEW intent for an external page, so the user leaves the app without
        // this activity finishing.
        buttonLearn.setOnClickListener {
            val i = Intent()
            i.action = Intent.ACTION_VIEW
            i.data = Uri.parse("https://dontkillmyapp.com/")
            i.addCategory(Intent.CATEGORY_BROWSABLE)
            startActivity(i)
        }

        // This activity stays open, so onResume re-checks the status when the user comes back from
        // settings.
        findViewById<Button>(R.id.BatterySettings).setOnClickListener {
            openOptimizationSettings()
        }

        // Runs once per creation, so the dialog appears again whenever the activity is recreated.
        showRefusedBatteryOptDialogIfNeeded()

        appLogger.d(
            LOG_TAG,
            "isBatteryOptimizationDisabled (good) = ${repSystemStatus.isAppBatteryOptimizationDisabled()}"
        )

        // The status is re-read on each click instead of cached, because the user may have changed
        // it since onCreate.
        findViewById<Button>(R.id.ButtonContinue).setOnClickListener {
            if (repSystemStatus.isAppBatteryOptimizationDisabled()) {
                saveBackgroundWarningAcknowledgement()
                redirectToNextActivity()
            } else {
                showOptimizationDialog()
            }
        }
        // The button's starting state comes from the layout; this listener only reacts to later
        // changes, dimming the button to 0.7 alpha and disabling it while unchecked.
        findViewById<CheckBox>(R.id.CheckboxConfirm).setOnCheckedChangeListener { _, isChecked ->
            val continueButton = findViewById<Button>(R.id.ButtonContinue)
            if (isChecked) {
                continueButton.alpha = 1f
                continueButton.isEnabled = true
            } else {
                continueButton.alpha = 0.7f
                continueButton.isEnabled = false
            }
        }
    }

    private fun showRefusedBatteryOptDialogIfNeeded() {
        val currentManufacturer =
            Build.MANUFACTURER
        // The match uses contains on whatever getBatteryOptimizationRefusePhones returns, checked
        // against the raw Build.MANUFACTURER value.
        if (appCommunicationHelper.getBatteryOptimizationRefusePhones().contains(currentManufacturer)) {
            showRefusedOptPhonesDialog()
        }

    }

    private fun showRefusedOptPhonesDialog() {
        val dialog = RefusedOptPhonesDialog(appPreferences, pmAnalyticsHelper)
        dialog.show(
            supportFragmentManager, "RefusedOptPhonesDialog"

        )
    }

    private fun showOptimizationDialog() {
        val message = makeMessageDependingOnApi()

        // Not cancelable, so the user must pick one button; the positive one saves the
        // acknowledgement even though optimization is still on.
        AlertDialog.Builder(this)
            .setMessage(message)
            .setTitle(R.string.app_optimized_title)
            .setCancelable(false)
            .setPositiveButton(R.string.continueButton) { dialog, _ ->
                dialog.dismiss()
                saveBackgroundWarningAcknowledgement()
                redirectToNextActivity()
            }
            .setNegativeButton(R.string.action_settings) { dialog, _ ->
                dialog.dismiss()
                openOptimizationSettings()
            }
            .show()
    }

    private fun makeMessageDependingOnApi(): String {
        // Devices on API 30 (R) or newer get a different message from older ones.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getString(R.string.dashboard_unknown_devices_battery_opt_message)
        } else {
            getString(R.string.app_optimized_message)
        }
    }

    private fun redirectToNextActivity() {
        // The base class decides which screen comes next, now that the acknowledgement flag has
        // been saved.
        super.switchToCorrectActivityIfNeeded()
    }

    private fun saveBackgroundWarningAcknowledgement() {
        appPreferences.setBackgroundWarningAccepted(true)
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so a user whose optimization is already off
        // passes through without seeing the warning.
        if (repSystemStatus.isAppBatteryOptimizationDisabled()) {
            // optimization is already disabled, so the warning can be skipped
            saveBackgroundWarningAcknowledgement()
            redirectToNextActivity()
        }
    }

    companion object : KoinComponent {
        private val appLogger: AppLogger by inject()
        fun showActivity(fromActivity: Activity, bundle: Bundle?) {
            appLogger.i(LOG_TAG, "switching to WarnBackgroundActivity")
            // Skips the switch when the caller is finishing or destroyed, so nothing is started
            // from a dying activity.
            if (fromActivity.isFinishingOrDestroyed()) {
                appLogger.i(
                    LOG_TAG,
                    "WarnBackgroundActivity showActivity called from ${fromActivity.localClassName} isFinishingOrDestroyed:true, bailing out"
                )
            } else {
                val intent = Intent(fromActivity, WarnBackgroundActivity::class.java)
                if (bundle != null) {
                    intent.putExtras(bundle)
                }
                // Passes the caller's intent data on to this activity together with any extras.
                intent.data = fromActivity.intent.data
                fromActivity.startActivity(intent)
                // Finishes the caller, so pressing Back does not return to it.
                fromActivity.finish()

            }
        }
    }
}
