/*
 * Receives broadcast intents carrying BLE scan results and hands each ScanResult to the injected
 * beacon reader for parsing, but only while that reader reports it has started. Koin supplies the
 * reader and the logger lazily on first access.
 */
package com.draratia.peaceofmind.patient.receivers

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.draratia.peaceofmind.patient.beacon.BeaconBaseReader
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BleBroadcastReceiver : BroadcastReceiver(), KoinComponent {
  private val beaconNewReader: BeaconBaseReader by inject()
  val appLogger: AppLogger by inject()

  fun processRecord(record: ScanResult) {
    beaconNewReader.parseBeaconMessage(record)
  }

  override fun onReceive(
    context: Context,
    intent: Intent,
  ) {
    appLogger.v(LOG_TAG, "[RECEIVE] onReceive called with action ${intent.action}")

    // If we're not supposed to be listening on this reader, exit early.
    if (!beaconNewReader.started) return

    // An intent without a callback-type extra reads as -1 and is ignored, so only intents that
    // carry a callback type are searched for results.
    val callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1)
    if (callbackType != -1) {
      val scanResults: List<ScanResult>? =
        intent.getParcelableArrayListExtra<ScanResult>(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT)
      // A missing results extra yields null and nothing is parsed; otherwise results are parsed
      // one by one, in list order, inside onReceive.
      scanResults?.forEach { sr ->
        processRecord(sr)
      }
    }
  }
}
