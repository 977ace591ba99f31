package com.draratia.peaceofmind.patient.beacon

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.getLOG_TAG
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BeaconOldReader(val context: Context) : BeaconBaseReader(context),KoinComponent {

    /**
     * Assigned in init, so it is always set before startScanner or stopScanner run.
     */
    private lateinit var _leScanCallback : ScanCallback

    private val appLogger: AppLogger by inject()

    init {initScanCallBack()}

   private fun initScanCallBack() {

        // Scanning
          _leScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                appLogger.d(this.getLOG_TAG(),"OnScanResult called with " + result)
                super.onScanResult(callbackType, result)
                parseBeaconMessage(result)
            }
        }

    }

   /**
    * Returns true only when the scanner exists, Bluetooth is enabled and startScan does not throw.
    */
   override fun startScanner(): Boolean {

        var ret = false
        if (bluetoothAdapter?.bluetoothLeScanner != null)  {
           if (bluetoothAdapter?.isEnabled == true) {
               try {
                   appLogger.d(this.getLOG_TAG(), "Ble scanner Started from old version")
                   bluetoothAdapter!!.bluetoothLeScanner.startScan(
                           filters,
                           settings,
                           _leScanCallback)
                   setStarted(true)
                   ret =  true
               }
               catch(e:SecurityException)
               {
                   e.printStackTrace()
               }
               }
            }

        return ret
      }

   override fun stopScanner() {
      if (bluetoothAdapter?.bluetoothLeScanner != null) {
          // Cleared before stopping, so the flag reads false even if stopScan throws.
          setStarted(false)
          try {
              appLogger.d(this.getLOG_TAG(), "Ble scanner Stopped from old version")
              bluetoothAdapter?.bluetoothLeScanner?.stopScan(_leScanCallback)
          }
          catch(e:SecurityException)
          {
              e.printStackTrace()
          }

         }

  }

}
