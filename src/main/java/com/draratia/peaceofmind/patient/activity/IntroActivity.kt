/*
 * Shows an intro screen whose button gates entry to the app on network availability and EULA
 * acceptance. On creation, if preferences already record acceptance, it hands off to the base
 * class's activity switching and returns before wiring the button. Otherwise a tap while online
 * hides the button and opens the EULA dialog, while a tap offline shows a no-network dialog.
 * Accepting stores the flag, logs an analytics event and switches activity; declining logs the
 * refusal and finishes this activity.
 */
package com.draratia.peaceofmind.patient.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.NoNetworkDialog
import com.draratia.peaceofmind.sharedlibrary.pages.DialogEula
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.NetworkStateHelperShared
import com.draratia.peaceofmind.sharedlibrary.utils.PMAnalyticsHelper
import com.draratia.peaceofmind.sharedlibrary.utils.UIEventType
import org.koin.android.ext.android.inject
import org.koin.core.component.KoinComponent

class IntroActivity : ActivityBase(), KoinComponent {
    private val appLogger: AppLogger by inject()
    private val pmAnalyticsHelper: PMAnalyticsHelper by inject()
    private val appPreferences: AppPreferences by inject()
    private val networkStateHelper: NetworkStateHelperShared by inject()
    /**
     * Assigned only when the EULA is not yet accepted, so the early-return path must never touch
     * it.
     */
    private lateinit var getStartedBtn: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_intro)

        appLogger.i(LOG_TAG, "OnCreate")
        // Once the EULA has been accepted, skip the intro screen entirely
        if (hasEULABeenShown()) {
            super.switchToCorrectActivityIfNeeded()
            return
        }
        getStartedBtn = findViewById(R.id.ButtonContinue)
        getStartedBtn.setOnClickListener {
            if (networkStateHelper.isOnline) {
                // An INVISIBLE view keeps its layout space but takes no further taps, so the
                // dialog cannot be opened twice.
                getStartedBtn.visibility = View.INVISIBLE

                if (!appPreferences.isEulaAccepted()) {
                    appLogger.i(LOG_TAG, "First run, pop up EULA")
                    showEula()
                } else {
                    appLogger.i(LOG_TAG, "Not First run, EULA has been already shown, move to LoginActivity from IntroActivity")
                    super.switchToCorrectActivityIfNeeded()
                }
            } else {
                   val networkDialog = NoNetworkDialog(this)
                   networkDialog.show()
            }
        }
    }

    private fun showEula() {
        val eula = DialogEula()
        eula.show(supportFragmentManager, "EULA") { userResponse ->
            if (userResponse) {
                appLogger.i(LOG_TAG, "EULA accepted")
                // Saving before switching lets the next onCreate skip the intro through the check
                // above.
                appPreferences.setEulaAccepted(true)
                pmAnalyticsHelper.logUIEvent(UIEventType.Event, "Eula_accepted")
                super.switchToCorrectActivityIfNeeded()
            } else {
                pmAnalyticsHelper.logUIEvent(UIEventType.Event, "Eula_not_accepted")
                appLogger.w(LOG_TAG, "EULA not accepted, exiting app")
                finish()
            }
        }
    }

    private fun hasEULABeenShown(): Boolean {
        // Only acceptance is checked, so a declined EULA stores nothing and the intro returns on
        // the next launch.
        return appPreferences.isEulaAccepted()
    }

}
