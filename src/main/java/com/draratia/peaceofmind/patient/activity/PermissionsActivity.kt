/*
 * Keeps the user on this screen until the EULA is accepted and the helper reports all permissions
 * granted, then hands off to the base class's activity switch. When something is missing, it walks
 * the helper's permission list and asks for the first permission not yet granted, one permission
 * per request, through EasyPermissions with a rationale built from string resources. The grant
 * callback re-runs the walk until nothing is missing. The deny callback either re-runs it or, for
 * a permanent denial, offers a dialog that leads to the app's system settings. The system result
 * must be forwarded to EasyPermissions for those callbacks to fire.
 */
package com.draratia.peaceofmind.patient.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.PermissionHelper
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMAnalyticsHelper
import com.draratia.peaceofmind.sharedlibrary.utils.UIEventType
import com.vmadalin.easypermissions.EasyPermissions
import com.vmadalin.easypermissions.models.PermissionRequest
import org.koin.android.ext.android.inject
import org.koin.core.component.KoinComponent

class PermissionsActivity : ActivityBase(), KoinComponent,
            EasyPermissions.PermissionCallbacks,
            EasyPermissions.RationaleCallbacks {

    /**
     * Passed as the code of every request; the callbacks log it but never branch on it.
     */
    val PERMISSION_REQUEST_CODE: Int = 4423

    private val appLogger: AppLogger by inject()
    private val appPreferences: AppPreferences by inject()
    private val permissionHelper: PermissionHelper by inject()
    private val pmAnalyticsHelper: PMAnalyticsHelper by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        setContentView(R.layout.activity_generic_for_login_permissions)

        // onStart runs right after this and repeats the same check.
        if (areAllPermissionsGranted()) {
            moveToNextActivity()
        }
    }

    override fun onStart() {
        super.onStart()

        // onStart also runs when the user comes back from the system settings page opened by the
        // denial dialog, so the walk resumes there.
        if (areAllPermissionsGranted()) {
            moveToNextActivity()
        } else {
            getAllRequiredPermissions()
        }
    }

    private fun areAllPermissionsGranted(): Boolean {
        // Check that permissions have been granted and
        // we have completed accepting the EULA
        val eulaAccepted = appPreferences.isEulaAccepted
        val checkIfAllPermissionsAreGranted = permissionHelper.checkIfAllPermissionsAreGranted()

        // If the EULA is not accepted, onStart goes to the request walk, and that walk proceeds by
        // itself once no permission is missing.
        return eulaAccepted && checkIfAllPermissionsAreGranted
    }

    private fun getAllRequiredPermissions() {
        appLogger.i(LOG_TAG, "getAllRequiredPermissions called.")
        requestPermissionsIfNeededAndProceed()
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        appLogger.i(LOG_TAG, "onPermissionsGranted: $requestCode $perms")
        // Only logged; the decision below uses list sizes instead.
        val checkIfAllPermissionsAreGranted = permissionHelper.checkIfAllPermissionsAreGranted()
        appLogger.i(LOG_TAG, "PERMDEBUG: Got ${perms.size} approved permissions while we request ${permissionHelper.getPermissionsList().size} - AllAccepted = $checkIfAllPermissionsAreGranted")
        // Requests are made one permission at a time, so perms usually holds one entry. With a
        // three-entry list the first grant gives 1 != 3, and the walk asks for the next missing
        // permission. After the last grant the walk finds nothing missing and moves on.
        if (perms.size == permissionHelper.getPermissionsList().size) {
            appLogger.i(LOG_TAG, "PERMDEBUG: onPermissionsGranted: All permissions granted!. moveToNextActivity")
            moveToNextActivity()
        } else {
            appLogger.i(LOG_TAG, "onPermissionsGranted: NOT all permissions granted!, request again")
            getAllRequiredPermissions()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // The message is picked by precedence: fine location only when it is in perms, then
        // activity recognition whether or not it is in perms, and the Bluetooth scan text for
        // anything else.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            if (Manifest.permission.ACCESS_FINE_LOCATION in perms && EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                val permanentDenyString = getString(R.string.rationale_background_permission_for_android_30)
                showPermanentlyDeniedDialogAgain(permanentDenyString)
            } else if(EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.ACTIVITY_RECOGNITION)) {
                val permanentDenyString = getString(R.string.rationale_activity_recognition)
                showPermanentlyDeniedDialogAgain(permanentDenyString)
            } else {
                val permanentDenyString = getString(R.string.rationale_bluetooth_scan_permissions)
                showPermanentlyDeniedDialogAgain(permanentDenyString)
            }
        } else {
            // The walk asks for the first permission still missing, which can be the one just
            // denied.
            requestPermissionsIfNeededAndProceed()
        }
    }

    /**
     * Exit finishes this activity. Settings opens this app's system details page and leaves the
     * activity in place, so onStart re-checks on return.
     */
    private fun showPermanentlyDeniedDialogAgain(message: String) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setNegativeButton(R.string.permission_rationale_exit) { dlg, _ ->
                dlg.dismiss()
                finish()
            }
            .setPositiveButton(R.string.action_settings) { dlg, _ ->
                with(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
                    // The package scheme with this app's package name targets its own details
                    // page.
                    this.data = Uri.fromParts("package", packageName, null)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(this)
                }
                dlg.dismiss()
            }.show()
    }

    private fun requestPermissionsIfNeededAndProceed() {

        appLogger.i(LOG_TAG, "requestPermissionsIfNeeded called.")

        // Request the first permission that is not granted yet
        permissionHelper.getPermissionsList().forEach {
            appLogger.d(LOG_TAG, "permission is = $it")
            if (ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED) {
                appLogger.i(LOG_TAG, "Building permission dialog for $it.")
                requestPermission(it)
                return
            }
        }

        // Reached only when no permission is missing, including passes where nothing was
        // requested.
        pmAnalyticsHelper.logUIEvent(UIEventType.Event, "permission_requested")
        appLogger.i(LOG_TAG, "PERMDEBUG: requestPermissionsIfNeededAndProceed onPermissionsGranted: All permissions granted!. moveToNextActivity")
        moveToNextActivity()
    }

    private fun requestPermission(permission: String) {
        val rationaleText = makeRationaleText(permission)
        appLogger.d(LOG_TAG, "PERMDEBUG: Requesting permission for $permission, rationale:$rationaleText")
        // The negative button ends in onRationaleDenied, which finishes the activity. The positive
        // button lets the system prompt follow.
        val permissionRequest = PermissionRequest.Builder(this)
            .code(PERMISSION_REQUEST_CODE)
            .perms(arrayOf(permission))
            .rationale(rationaleText)
            .positiveButtonText(R.string.ok)
            .negativeButtonText(R.string.permission_rationale_exit)
            .build()
        EasyPermissions.requestPermissions(this, permissionRequest)
    }

    /**
     * The name and the detail come from two parallel whens. An unlisted permission gets the
     * unknown_permission string in both slots of the formatted resource.
     */
    private fun makeRationaleText(permission: String): String {
        // Create permission string
        val permissionText = when (permission) {
            Manifest.permission.ACTIVITY_RECOGNITION ->
                                    getString(R.string.permission_name_ACTIVITY_RECOGNITION)
            Manifest.permission.BLUETOOTH_SCAN ->
                getString(R.string.permission_name_BLUETOOTH_SCAN)
            Manifest.permission.ACCESS_FINE_LOCATION ->
                getString(R.string.permission_name_ACCESS_FINE_LOCATION)
            else -> getString(R.string.unknown_permission)
        }
        val detailText = when (permission) {
            Manifest.permission.ACTIVITY_RECOGNITION ->
                getString(R.string.rationale_activity_recognition)
            Manifest.permission.BLUETOOTH_SCAN ->
                getString(R.string.rationale_bluetooth_scan_permissions)
            Manifest.permission.ACCESS_FINE_LOCATION ->
                getString(R.string.rationale_background_permission_for_android_30)
            else -> getString(R.string.unknown_permission)
        }
        return getString(R.string.required_additional_permissions, permissionText, detailText)
    }

    override fun onRationaleAccepted(requestCode: Int) {
        appLogger.i(LOG_TAG, "onRationaleAccepted: $requestCode")
    }

    override fun onRationaleDenied(requestCode: Int) {
        appLogger.i(LOG_TAG, "onRationaleDenied: $requestCode")
        finish()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray) {
        // Without the forward below, onPermissionsGranted and onPermissionsDenied would not be
        // called.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        //forward results to the EasyPermissions helper
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)

        appLogger.i(LOG_TAG, "onRequestPermissionsResult: code: $requestCode  size: ${permissions.size} grantSize: ${grantResults.size}")
    }

    private fun moveToNextActivity() {
        // The base class decides which activity comes next.
        super.switchToCorrectActivityIfNeeded()
    }

    companion object: KoinComponent {
        /**
         * Carries the optional extras and the caller's intent data. CLEAR_TOP with SINGLE_TOP
         * reuses an instance already in the task and removes activities above it.
         */
        fun showActivity(fromActivity: Activity, bundle: Bundle?) {
            with(Intent(fromActivity, PermissionsActivity::class.java)) {
                if (bundle != null) {
                    putExtras(bundle)
                }
                data = fromActivity.intent.data
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                fromActivity.startActivity(this)
            }
            // Don't keep the calling activity on the stack
            fromActivity.finish()
        }
    }
}
