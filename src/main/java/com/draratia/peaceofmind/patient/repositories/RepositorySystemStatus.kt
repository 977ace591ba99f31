/*
 * Tracks whether Bluetooth is usable and whether battery optimization is out of the way,
 * publishing both as LiveData. serviceStarted reads the current state and registers one receiver
 * for Bluetooth adapter changes and one for power-save whitelist changes. serviceStopped
 * unregisters them, so the two are meant to be called as a pair. The battery value is set to true
 * when the device manufacturer appears in either list from the communication helper; otherwise it
 * comes from PowerManager. When Bluetooth comes back on while the beacon reader is running, its
 * scanner is restarted.
 */
package com.draratia.peaceofmind.patient.repositories

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.draratia.peaceofmind.patient.beacon.BeaconBaseReader
import com.draratia.peaceofmind.sharedlibrary.communication.AppCommunicationHelper
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

class RepositorySystemStatus(
    private val context: Context,
    private val appLogger: AppLogger,
    beaconReader: BeaconBaseReader,
    private val appCommunicationHelper: AppCommunicationHelper,

    ) {

    /**
     * Starts as true and keeps that value until serviceStarted queries the adapter.
     */
    private val _bluetoothIsOn = MutableLiveData(true)

    /**
     * Before serviceStarted this reflects only the manufacturer lists, not the PowerManager
     * exemption.
     */
    private val _batteryOptimizationDisabled = MutableLiveData(isBatteryNeedToBeOptimized())


    val bluetoothIsOn: LiveData<Boolean>
        get() = _bluetoothIsOn

    val batteryOptimizationDisabled: LiveData<Boolean>
        get() = _batteryOptimizationDisabled


    /**
     * A null adapter means the device has no Bluetooth support; it is logged to Crashlytics and
     * reported as off. Being enabled is not enough, because a null LE scanner also counts as off.
     */
    private fun isBluetoothOn(): Boolean {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        if (bluetoothAdapter == null) {
            appLogger.e(LOG_TAG, "Error: bluetooth adapter should not be NULL")
            Firebase.crashlytics.log("Bluetooth Adapter is null")
            return false
        }

        return bluetoothAdapter.isEnabled && bluetoothAdapter.bluetoothLeScanner != null
    }

    /**
     * Uses LiveData.setValue, so it has to be called on the main thread.
     */
    fun serviceStarted() {

        appLogger.d(LOG_TAG, "serviceStarted")
        _bluetoothIsOn.value = isBluetoothOn()
        // make sure we come in with the correct value for optimization
        _batteryOptimizationDisabled.value = if( isBatteryNeedToBeOptimized()) true else isAppBatteryOptimizationDisabled()

        appLogger.d(LOG_TAG, "BATT:OPT: Set optimizationDisabled to ${_batteryOptimizationDisabled.value}")

        // actions for broadcast receiver - value has changed
        context.registerReceiver(bluetoothStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        // - optimization state changed
        context.registerReceiver(batteryOptimizationStateReceiver, IntentFilter("android.os.action.POWER_SAVE_WHITELIST_CHANGED"))
    }


    /**
     * Unregistering a receiver that is not registered throws. That happens when this runs without
     * a prior serviceStarted, and the exception is logged as a warning.
     */
    fun serviceStopped() {

        appLogger.d(LOG_TAG, "serviceStopped")
        try {
            context.unregisterReceiver(bluetoothStateReceiver)
            context.unregisterReceiver(batteryOptimizationStateReceiver)
        } catch (e: Exception) {
            appLogger.w(LOG_TAG, "Exception when unregistering bluetooth receiver \n$e")
        }
    }

    /**
     * Re-evaluates the exemption on every whitelist change, with manufacturers in either list
     * still reported as true.
     */
    private val batteryOptimizationStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ("android.os.action.POWER_SAVE_WHITELIST_CHANGED" == intent.action) {
                // use whitelisted status if needed

                _batteryOptimizationDisabled.value = if (isBatteryNeedToBeOptimized()) true else isAppBatteryOptimizationDisabled()
                appLogger.d(LOG_TAG, "battery optimization disabled (good) = ${_batteryOptimizationDisabled.value}")
            }
        }
    }

    /**
     * beaconReader is a plain constructor parameter and is usable here only because this object is
     * created during construction.
     */
    private val bluetoothStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // if user switches bluetooth on or off - we get called
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                // A missing extra yields -1, which matches no constant and falls to the else
                // branch.
                val state =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        appLogger.v(LOG_TAG, "Bluetooth state switched to OFF")
                        _bluetoothIsOn.value = false
                    }
                    BluetoothAdapter.STATE_ON -> {

                        appLogger.v(LOG_TAG, "Bluetooth state switched to ON")
                        _bluetoothIsOn.value = true

                        if (beaconReader.started) {
                            // if Bluetooth is switched on and BeaconReader collects - restart reading it
                            beaconReader.stopScanner()
                            beaconReader.startScanner()
                        }
                    }
                    BluetoothAdapter.STATE_TURNING_OFF -> appLogger.v(LOG_TAG, "Bluetooth state TURNING OFF")
                    BluetoothAdapter.STATE_TURNING_ON -> appLogger.v(LOG_TAG, "Bluetooth state TURNING ON")
                    BluetoothAdapter.STATE_DISCONNECTED -> appLogger.v(LOG_TAG, "Bluetooth state DISCONNECTED")
                    BluetoothAdapter.STATE_CONNECTING -> appLogger.v(LOG_TAG, "Bluetooth state switched to CONNECTING")
                    BluetoothAdapter.STATE_CONNECTED -> appLogger.v(LOG_TAG, "Bluetooth state switched to CONNECTED")
                    BluetoothAdapter.STATE_DISCONNECTING -> appLogger.v(LOG_TAG, "Bluetooth state DISCONNECTING")
                    else -> appLogger.i(LOG_TAG, "Bluetooth state $state")
                }
            }
        }
    }

    /**
     * True when this app's own package is exempt from battery optimizations.
     */
    fun isAppBatteryOptimizationDisabled(): Boolean {
        val powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager

        return powerManager.isIgnoringBatteryOptimizations(context.applicationContext.packageName)
    }

    /**
     * Looks up Build.MANUFACTURER in the helper's excluded list.
     */
    private fun isWhiteListedForBatteryOptimization(): Boolean {
        return appCommunicationHelper.getBatteryOptimizationExcludedList().contains(Build.MANUFACTURER)
    }

    private fun isRefusedBatteryOptimization(): Boolean {
        return appCommunicationHelper.getBatteryOptimizationRefusePhones().contains(Build.MANUFACTURER)
    }


    /**
     * True for either list, which makes callers report optimization as disabled without asking
     * PowerManager.
     */
    private fun isBatteryNeedToBeOptimized(): Boolean {
        return isWhiteListedForBatteryOptimization() || isRefusedBatteryOptimization()
    }



}
