/*
 * Decides whether the user may go on to the main screen, based on UpdateUtils' need-update and
 * recommend-update checks. On every resume it asks both checks: if neither holds it forwards to
 * MainActivity, otherwise it shows a dialog. The dialog can start the update, close this screen
 * when the update is required, or continue to MainActivity with a flag added. The state bundle
 * from creation is kept and passed on at each resume, and the dialog is dismissed on pause so the
 * next resume builds a new one.
 */
package com.draratia.peaceofmind.patient.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.util.UpdateUtils
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMAnalyticsHelper
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import com.draratia.peaceofmind.sharedlibrary.utils.UIEventType
import com.draratia.peaceofmind.sharedlibrary.utils.isFinishingOrDestroyed
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Asks the user to update the app when an update is required or recommended,
 * otherwise continues to the main activity.
 */
class UpdateActivity : ActivityBase(), KoinComponent {
	companion object : KoinComponent {
        private val appLogger: AppLogger  by inject()

		/**
		 * Returns early if the caller is already finishing or destroyed; otherwise it starts this
		 * screen with the given extras and finishes the caller.
		 */
		fun showActivity(fromActivity: Activity, bundle: Bundle?) {
			appLogger.i(LOG_TAG, "switching to UpdateActivity")
			if (fromActivity.isFinishingOrDestroyed()) {
				appLogger.i(LOG_TAG, "UpdateActivity showActivity called from "+fromActivity.localClassName+" isFinishingOrDestroyed:true, bailing out")
				return
			}

			val mainActivityIntent = Intent(fromActivity, UpdateActivity::class.java)
			if (bundle != null) {
				mainActivityIntent.putExtras(bundle)
			}

			// With CLEAR_TOP and SINGLE_TOP, an instance of this activity already on the task is
			// brought to the top and reused instead of a new one being stacked.
			mainActivityIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
			fromActivity.startActivity(mainActivityIntent)
			fromActivity.finish()
		}
	}

    private val appLogger: AppLogger by inject()
	private val pmRemoteConfig: PMRemoteConfig by inject()
	private val updateUtils: UpdateUtils by inject()
	private val pmAnalyticsHelper: PMAnalyticsHelper by inject()

	/**
	 * Set in onCreate and read on each resume; it is null on a fresh start.
	 */
	private var initialInstanceState: Bundle? = null
	private var alertDialog: AlertDialog? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		this.initialInstanceState = savedInstanceState

		setContentView(R.layout.activity_update)

		supportActionBar?.hide()
	}

	override fun onResume() {
		super.onResume()
		showUpdateAlert(this.initialInstanceState)
	}

	override fun onPause() {
		super.onPause()
		// The dialog is dropped here because onResume always shows a new one.
		alertDialog?.dismiss()
	}

	private fun showUpdateAlert(savedInstanceState: Bundle?) {
		val needUpdate = updateUtils.doesPatientNeedUpdate()
		val recommendUpdate = updateUtils.doesPatientRecommendUpdate()
		if (!recommendUpdate && !needUpdate) {
			MainActivity.showMainActivity(this@UpdateActivity, savedInstanceState)
		}

		// A required update wins over a recommended one: it picks the forced message and makes the
		// negative button exit instead of skip.
		if (recommendUpdate || needUpdate) {
			alertDialog = AlertDialog.Builder(this)
					.setTitle(R.string.update_activity_alert_title)
					.setMessage(if (needUpdate) R.string.update_activity_force_update_message else R.string.update_activity_recommend_update_message)
					.setPositiveButton(R.string.update_activity_update_button
					) { dialog, which ->
							pmAnalyticsHelper.logUIEvent(UIEventType.Click, "Update_clicked")
							updateUtils.launchUpdate();
						}
					.setNegativeButton(if (needUpdate) R.string.update_activity_exit_button else R.string.update_activity_skip_button) { dialog, which ->
						if (needUpdate) { // forced update: finish without continuing
							pmAnalyticsHelper.logUIEvent(UIEventType.Click, "Force_update");
							appLogger.i(this@UpdateActivity.LOG_TAG, "REMCFGUPDATE: It is a forced update. Finish the activity");
							finish()
						} else {
							pmAnalyticsHelper.logUIEvent(UIEventType.Click, "not_force_update");
							appLogger.i(this@UpdateActivity.LOG_TAG, "REMCFGUPDATE: Not forced update. Start mainActivity preventing update check");
							// Uses the saved bundle if there is one, otherwise a new empty one,
							// and adds the noRegularUpdateCheck flag before forwarding.
							val bundle = savedInstanceState ?: Bundle()
							bundle.putBoolean("noRegularUpdateCheck", true)
							MainActivity.showMainActivity(this@UpdateActivity, bundle)
						}
					}.show()
		}

	}
}
