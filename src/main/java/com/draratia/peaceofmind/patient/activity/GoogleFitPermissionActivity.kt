/*
 * Shows a screen that walks the user through installing Google Fit and then granting it
 * permissions, checking both again each time the activity resumes. Once both hold, control passes
 * to the base class routing, which picks the next screen. A result launcher registered in onCreate
 * triggers that same routing when an activity started through it reports RESULT_OK. Other
 * activities open this screen through the companion's showActivity, which forwards their extras
 * and intent data and then finishes them.
 */
package com.draratia.peaceofmind.patient.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.util.PermissionHelper
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.getLOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.isFinishingOrDestroyed
import com.draratia.peaceofmind.sharedlibrary.utils.isGoogleFitInstalled
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class GoogleFitPermissionActivity : ActivityBase(), KoinComponent {

    /**
     * A separate injection from the base class's permissionHelper, which is private there and out
     * of reach for this subclass.
     */
    private val permissionHelper: PermissionHelper by inject()       // Koin dependency Injection

    /**
     * Registered in onCreate because registerForActivityResult has to be called before the
     * activity is started; it is released in onDestroy.
     */
    private var mActivityResultRegister: ActivityResultLauncher<Intent>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_googlefit)
        registerOnActivityResult()
    }

    override fun onResume() {
        super.onResume()
        // Running the check on every resume picks up an install or permission grant the user made
        // in the store or the settings.
        ensureGoogleFitState()
    }

    override fun onDestroy() {
        super.onDestroy()
        mActivityResultRegister?.unregister()
        appLogger.d(getLOG_TAG(this), "onDestroy")
    }

    /**
     * Picks one of three states in order: Fit not installed, Fit installed without permission, or
     * both satisfied. It returns true only in the last case, after handing off to the routing.
     */
    private fun ensureGoogleFitState(): Boolean {
        var correctStartActivityFound = false
        val context: Context = baseContext
        val isFitInstalled = isGoogleFitInstalled(context)
        val doesAppHaveGoogleFitPermission = permissionHelper.doesAppHaveGoogleFitPermission()

        val button = findViewById(R.id.fit_get_googlefit) as Button
        val tview = findViewById(R.id.fit_label) as TextView;
        val tview2 = findViewById(R.id.fit_label2) as TextView;

        if (!isFitInstalled) {
            appLogger.d(getLOG_TAG(this), "Google fit not installed")
            button.visibility = View.VISIBLE
            button.text = getString(R.string.get_google_fit)
            button.setOnClickListener { startInstallGoogleFit() }
            tview.text = getString(R.string.fit_install_text)
            tview2.visibility = View.VISIBLE
            tview2.text = getString(R.string.fit_install_text2)
        } else if (!doesAppHaveGoogleFitPermission) {
            appLogger.d(getLOG_TAG(this), "GoogleFit installed, permissions not granted")
            button.visibility = View.VISIBLE
            button.text = getString(R.string.enable_fit_permissions)
            button.setOnClickListener { permissionHelper.requestGoogleFitPermissionsIfRequired(this) }
            tview.text = getString(R.string.enable_fit_permissions_instruction)
            tview2.visibility = View.GONE
        } else {
            appLogger.d(getLOG_TAG(this), "Google fit is installed, permissions are granted")
            // The base routing checks every earlier step again (app permissions, background
            // warning, login), so it may open a screen other than MainActivity.
            super.switchToCorrectActivityIfNeeded()
            correctStartActivityFound = true
        }
        return correctStartActivityFound
    }

    private fun registerOnActivityResult() {
        // Non-OK results are ignored; onResume refreshes the button and labels when the user
        // returns anyway.
        mActivityResultRegister = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                appLogger.i(getLOG_TAG(this), "In ActivityResult: Google Fit permissions granted")
                super.switchToCorrectActivityIfNeeded()
            }
        }
    }

    private fun startInstallGoogleFit() {
        // The market scheme needs a store app to handle it. Without one, startActivity throws
        // ActivityNotFoundException and the store's web page is opened instead.
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.apps.fitness")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.fitness")
                )
            )
        }
    }

    /**
     * The companion is itself a KoinComponent so that showActivity can log without an activity
     * instance.
     */
    companion object : KoinComponent {
        private val appLogger: AppLogger by inject()             // Koin dependency Injection
        fun showActivity(fromActivity: Activity, bundle: Bundle?) {
            appLogger.i(getLOG_TAG(this), "switching to UpdateActivity")
            // Don't  switch to the next activity if we are called from an Activity that is already finished
            if (isFinishingOrDestroyed(fromActivity)) {
                appLogger.i(getLOG_TAG(this), "UpdateActivity showActivity called from ${fromActivity.localClassName} isFinishingOrDestroyed:true, bailing out")
                return
            }
            val intent = Intent(fromActivity, GoogleFitPermissionActivity::class.java)
            bundle?.let {
                intent.putExtras(it)
            }
            // Extras and intent data are carried over so that whatever opened the first activity
            // reaches the end of the chain.
            intent.data = fromActivity.intent.data
            fromActivity.startActivity(intent)
            // Finishing the caller removes it from the back stack, so Back does not return to a
            // step that is already passed.
            fromActivity.finish()
        }
    }

}
