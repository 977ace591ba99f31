package com.draratia.peaceofmind.patient.activity

import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.PermissionHelper
import com.draratia.peaceofmind.sharedlibrary.communication.AppCommunicationHelper
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.getLOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.isGoogleFitInstalled
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Base for every screen in the onboarding flow; decides which single screen should be showing for
 * the current permission, login and Google Fit state.
 */
open class ActivityBase: AppCompatActivity(), KoinComponent {

    private val appLogger: AppLogger by inject()             // Koin dependency Injection
    private val repUserInfo: RepUserInfo by inject()         // Koin dependency Injection
    private val permissionHelper: PermissionHelper by inject()        // Koin dependency Injection
    private val appPreferences: AppPreferences by inject()            // Koin dependency Injection
    private val appCommunicationHelper: AppCommunicationHelper by inject()  // Koin dependency Injection

    /**
     * Null when the activity was started without extras; then nothing is forwarded.
     */
    private var messageTypeBundle: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appLogger.d(getLOG_TAG(this), "onCreate: ${javaClass.simpleName}")
        // Keeps track of message type bundle if any used to open the activity
        // so that it can be passed on to the next Activity
        messageTypeBundle = intent.extras
    }

    /**
     * Function goes through all possible start Activities depending on current user state and user progress
     * sets up the correct activity to start up and starts it
     * @return true if we needed to switch to another activity, otherwise false
     */
    fun switchToCorrectActivityIfNeeded(): Boolean {
        appLogger.i(getLOG_TAG(this),"ACT_CHANGE_CHECK: Switch to the CorrectActivityIfNeeded called!!")
        // Check order sets the flow: permissions, background warning, login, Google Fit, then
        // MainActivity. A later step is reached only once all earlier ones pass.
        if (!permissionHelper.checkIfAllPermissionsAreGranted()) {
            if (this !is PermissionsActivity) {
                appLogger.i(getLOG_TAG(this),"ACT_CHANGE_CHECK: Switch to PermissionsActivity")
                PermissionsActivity.showActivity(this, messageTypeBundle)
            }
        }
        else if (!isBackgroundWarningAcknowledged() && !appCommunicationHelper.getBatteryOptimizationExcludedList().contains(Build.MANUFACTURER)) {
            // The background warning is skipped for manufacturers on the battery optimization
            // excluded list, even if it was never acknowledged.
            if (this !is WarnBackgroundActivity) {
                appLogger.i(getLOG_TAG(this),"ACT_CHANGE_CHECK: Switch to WarnBackgroundActivity")
                WarnBackgroundActivity.showActivity(this, messageTypeBundle)
            }
        }
        else if (!repUserInfo.isLoggedIn()) {
            if (this !is LoginActivity) {
                appLogger.i(getLOG_TAG(this),"ACT_CHANGE_CHECK: Switch to LoginActivity")
                LoginActivity.showActivity(this, messageTypeBundle)
            }
        }
        else if (!isGoogleFitInstalled(this) || !permissionHelper.doesAppHaveGoogleFitPermission()) {
            if (this !is GoogleFitPermissionActivity) {
                appLogger.i(getLOG_TAG(this),"ACT_CHANGE_CHECK: Switch to GoogleFitPermissionActivity")
                GoogleFitPermissionActivity.showActivity(this, messageTypeBundle)
            }
        }
        else {
            // Returning false here is the only case where the caller can stay on the current
            // screen.
            if (this is MainActivity) {
                appLogger.i(getLOG_TAG(this),"ACT_CHANGE_CHECK: Do not Switch to any Activity no need")
                return false
            }
            else {
                appLogger.i(getLOG_TAG(this),"ACT_CHANGE_CHECK: Switch to MainActivity")
                MainActivity.showMainActivity(this, messageTypeBundle)
            }
        }
        // Also true when the current activity already is the required step, even though nothing
        // new was started.
        return true
    }

    /**
     * Is logged in user going through the background warning dialog
     * @return true if acknowledged and saved in the shared preferences
     */
    protected fun isBackgroundWarningAcknowledged(): Boolean {
        // Reads the persisted flag, so an acknowledgement survives restarts.
        return appPreferences.backgroundWarningAccepted
    }

}
