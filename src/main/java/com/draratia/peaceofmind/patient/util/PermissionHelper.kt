/*
 * Reports which runtime permissions, location settings and Google Fit data access the patient app
 * has, and starts the Google Fit access request. Dependencies come from Koin on first use. The
 * location manager, the Fit options and the per-version permission lists are computed lazily once
 * and then reused. getPermissionsList joins the fine location permission, which is always
 * required, with the Android Q and S extras, and checkIfAllPermissionsAreGranted checks that
 * combined list. Each location check builds a fresh LocationServicesState snapshot, and its first
 * failing condition picks the message handed to the callback.
 */
package com.draratia.peaceofmind.patient.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.vmadalin.easypermissions.EasyPermissions
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Koin must be started with AppLogger and Context bindings before any member that uses them runs,
 * because injection resolves on first access.
 */
class PermissionHelper: KoinComponent {
    private val appLogger: AppLogger by inject()
    private val context: Context by inject()

    private val locationManager: LocationManager by lazy { context.getSystemService(Context.LOCATION_SERVICE) as LocationManager }
    private val googleFitOptions: FitnessOptions by lazy { setupGoogleFitFitnessOptions() }

    ////////////// Google permission requirements //////////////
    private val isAndroidQOrLater: Boolean by lazy {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    /**
     * Evaluated once, so the log line is written only the first time the list is read; below Q it
     * adds nothing.
     */
    private val androidQOrLaterPermissions: List<String> by lazy {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appLogger.i(LOG_TAG, "Permissions: Requested Activity recognition for Q and later")
            listOf(Manifest.permission.ACTIVITY_RECOGNITION)
        }
        else emptyList()
    }

    private val androidSOrLaterPermissions: List<String> by lazy {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appLogger.i(LOG_TAG, "Permissions: Requested Bluetooth scan for S and later")
            listOf(Manifest.permission.BLUETOOTH_SCAN)
        } else {
            emptyList()
        }
    }

    /**
     * Fine location is required on every API level, and the version-specific lists are appended to
     * it.
     */
    private val permissionList = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION)

    fun isLocationEnabled(): Boolean {
        return getLocationEnabledState(locationManager)
    }

    fun checkIfAllPermissionsAreGranted(): Boolean {
        // The combined list is passed as varargs, and the result is true only if every entry is
        // granted.
        return EasyPermissions.hasPermissions(context, *getPermissionsList().toTypedArray())
    }

    fun getPermissionsList(): List<String> {
        // Builds a new list on each call. For example, API 31 yields fine location, activity
        // recognition and Bluetooth scan, while API 28 yields only fine location.
        return permissionList + androidQOrLaterPermissions + androidSOrLaterPermissions
    }

    /**
     * Immutable snapshot of three location checks. It injects its own Context from Koin, so
     * reading statusText needs Koin running.
     */
    class LocationServicesState(
        private val isEnabled: Boolean,
        private val isPermissionGranted: Boolean,
        private val isGPSProviderEnabled: Boolean
    ): KoinComponent {
        private val context: Context by inject()

        val isAllGood: Boolean
            get() = isEnabled && isPermissionGranted && isGPSProviderEnabled

        val statusText: String
            get() {
                // Checks run in order and the first failure wins: location enabled but not granted
                // gives the not-granted string even if GPS is also off, and all three true gives
                // an empty string.
                val text =  if (!isEnabled)
                    context.getString(R.string.location_error_disabled)
                else if (!isPermissionGranted)
                    context.getString(R.string.location_error_not_granted)
                else if (!isGPSProviderEnabled)
                    context.getString(R.string.location_error_gps_provider_off)
                else
                    ""
                return text
            }
    }

    /**
     * Each read builds a new snapshot from the current system state, so nothing is cached between
     * calls.
     */
    private val locationServicesState: LocationServicesState
        get() = LocationServicesState(
            isEnabled = getLocationEnabledState(locationManager),
            isPermissionGranted = doesAppHaveFineLocationPermission(),
            isGPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        )

    /**
     * On P and later asks the location manager directly, before P checks the GPS provider.
     */
    private fun getLocationEnabledState(locationManager: LocationManager): Boolean {
        val state: Boolean = if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.P) {
            val stateP = locationManager.isLocationEnabled
            appLogger.d(LOG_TAG, "FitInst: Post P location enabled: $stateP")
            stateP
        } else
            getPrePLocationEnabled()

        return state
    }

    private fun getPrePLocationEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val state = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        appLogger.d(LOG_TAG, "FitInst: Pre P location enabled: $state")
        return state
    }

    /**
     * Asks only for read access, to raw and aggregated step counts and distance.
     */
    private fun setupGoogleFitFitnessOptions(): FitnessOptions {
        appLogger.v(LOG_TAG, "Setting up google fit options.")
        return FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.AGGREGATE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
            .build()
    }

    fun checkIfLocationEnabled(callback: (Boolean, String) -> Unit) {
        // Read once so that isAllGood and statusText describe the same snapshot.
        val locationServicesState = locationServicesState

        callback(locationServicesState.isAllGood, locationServicesState.statusText)
    }

    fun doesAppHaveAudioRecordingPermission(): Boolean {
        return context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    fun doesAppHaveFineLocationPermission(): Boolean {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun doesAppHaveActivityRecognitionPermission(): Boolean {
        // Below Q this permission counts as granted, which matches the empty Q list.
        return if(isAndroidQOrLater) {
            context.checkCallingOrSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    fun doesAppHaveGoogleFitPermission(): Boolean {
        // Checks the last signed-in account against the options built in
        // setupGoogleFitFitnessOptions.
        val permissionGranted = GoogleSignIn.hasPermissions(getGoogleAccount(), googleFitOptions)
        appLogger.d(LOG_TAG, "FitInst: Google fit permissions are: $permissionGranted for fit options $googleFitOptions")

        return permissionGranted
    }

    fun requestGoogleFitPermissionsIfRequired(activity: Activity) {
        if(!doesAppHaveGoogleFitPermission()) {
            appLogger.d(LOG_TAG, "FitInst: Requesting Google fit permissions")
            // The activity receives the outcome under PERMISSIONS_GOOGLE_FIT_CODE, so its result
            // handling must match that code.
            GoogleSignIn.requestPermissions(
                activity,
                PERMISSIONS_GOOGLE_FIT_CODE,
                getGoogleAccount(),
                googleFitOptions)
        }
    }

    private fun getGoogleAccount(): GoogleSignInAccount? {
        return GoogleSignIn.getLastSignedInAccount(context)
    }

    /**
     * Request code passed to GoogleSignIn.requestPermissions, which callers compare results
     * against.
     */
    val PERMISSIONS_GOOGLE_FIT_CODE = 2
}
