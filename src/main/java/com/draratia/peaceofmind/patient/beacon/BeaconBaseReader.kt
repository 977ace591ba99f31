package com.draratia.peaceofmind.patient.beacon

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context

/**
 * Base of the BLE temperature beacon readers: BeaconNewReader (scan results as broadcasts, API 26+)
 * and BeaconOldReader (scan callback). Both hand each scan result to parseBeaconMessage, which
 * turns it into a BeaconInfo for the registered callback.
 *
 * Beacons are read in the open Ruuvi "data format 5" (RAWv2) manufacturer data, company id 0x0499:
 * byte 0 format (5), 1-2 temperature (signed, 0.005 °C), 3-4 humidity (0.0025 %), 13-14 power
 * info (upper 11 bits: battery mV above 1600). The beacon id is its Bluetooth address.
 */
abstract class BeaconBaseReader(context: Context) {

    companion object {
        const val MANUFACTURER_ID = 0x0499
        const val DATA_FORMAT = 5
        private const val MIN_PAYLOAD_LENGTH = 15
    }

    private val appContext: Context = context.applicationContext ?: context

    // Null when the device has no Bluetooth
    protected val bluetoothAdapter: BluetoothAdapter?
        get() = (appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter

    // Only advertisements of the beacon format are delivered
    protected val filters: List<ScanFilter> = listOf(
        ScanFilter.Builder()
            .setManufacturerData(MANUFACTURER_ID, byteArrayOf(DATA_FORMAT.toByte()), byteArrayOf(0xFF.toByte()))
            .build()
    )

    protected val settings: ScanSettings = ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
        .build()

    private var scanning = false

    // True while a scan started by this reader is running
    val started: Boolean
        get() = scanning

    protected fun setStarted(started: Boolean) {
        scanning = started
    }

    private var callback: ((BeaconInfo) -> Unit)? = null

    fun registerCallback(callback: (BeaconInfo) -> Unit) {
        this.callback = callback
    }

    fun unregisterCallback() {
        callback = null
    }

    // Returns true when the scan was started
    abstract fun startScanner(): Boolean

    abstract fun stopScanner()

    /**
     * Parses one scan result; results without beacon data of the expected format are ignored.
     */
    fun parseBeaconMessage(result: ScanResult) {
        val data = result.scanRecord?.getManufacturerSpecificData(MANUFACTURER_ID) ?: return
        if (data.size < MIN_PAYLOAD_LENGTH || data[0].toInt() != DATA_FORMAT) return

        val temperature = ((data[1].toInt() shl 8) or (data[2].toInt() and 0xFF)).toShort() * 0.005
        val humidity = (((data[3].toInt() and 0xFF) shl 8) or (data[4].toInt() and 0xFF)) * 0.0025
        val powerInfo = ((data[13].toInt() and 0xFF) shl 8) or (data[14].toInt() and 0xFF)
        val batteryMilliVolts = (powerInfo ushr 5) + 1600

        callback?.invoke(
            BeaconInfo(result.device.address, temperature, batteryMilliVolts, result.rssi, humidity)
        )
    }
}
