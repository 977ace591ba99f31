/*
 * Runs a Bluetooth LE scan whose results the system delivers as broadcasts to BleBroadcastReceiver
 * through a PendingIntent, so no in-process callback is held. startScanner starts the scan with
 * the inherited filters and settings, then enables the receiver component and marks the reader
 * started. stopScanner marks it stopped, stops the scan with the same PendingIntent and disables
 * the receiver again. The PendingIntent is built lazily once and reused, so stopScan can match the
 * scan that startScan began.
 */
package com.draratia.peaceofmind.patient.beacon

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.draratia.peaceofmind.patient.receivers.BleBroadcastReceiver
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.getLOG_TAG
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BeaconNewReader(val context: Context): BeaconBaseReader(context), KoinComponent {

    private val appLogger: AppLogger by inject()


    /**
     * With the intent, this request code identifies the PendingIntent, so start and stop must keep
     * using the same value.
     */
    private val PENDING_INTENT_REQUEST_CODE = 725

    // scan results are delivered to BleBroadcastReceiver with the "o-scan" extra set
    private val intent = Intent(context, BleBroadcastReceiver::class.java).apply {
        putExtra("o-scan", true)
    }

    private val pendingIntent by lazy {
        // From Android 12 a mutability flag is required; mutable lets the system add scan results
        // to the intent, and FLAG_UPDATE_CURRENT reuses an existing PendingIntent, replacing its
        // extras.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else
            PendingIntent.FLAG_UPDATE_CURRENT

        PendingIntent.getBroadcast(context, PENDING_INTENT_REQUEST_CODE,
            intent,
            flags)
    }

   /**
    * Returns true only when an adapter exists, is enabled, and startScan does not throw a
    * SecurityException.
    */
   override fun startScanner(): Boolean {

       var ret = false
       if (bluetoothAdapter != null) {
           if (bluetoothAdapter!!.isEnabled) {
               try {
                   appLogger.d(this.getLOG_TAG(), "Ble scanner Started from new version")

                   bluetoothAdapter!!.bluetoothLeScanner.startScan(
                           filters,
                           settings,
                           pendingIntent)
                   // Enabled only after startScan succeeds, so a failed start leaves the receiver
                   // and the started flag untouched.
                   registerForBroadcasts()
                   setStarted(true)
                   ret = true
               }
               catch(e:SecurityException)
               {
                   // The failure is swallowed and the method returns false.
                   e.printStackTrace()
               }
           }
       }

       return ret
   }

    /**
     * DONT_KILL_APP lets the running process survive the component state change.
     */
    private fun unregisterForBroadcasts() {
        val receiver = ComponentName(context, BleBroadcastReceiver::class.java)

        context.packageManager.setComponentEnabledSetting(
            receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
        )
    }

    private fun registerForBroadcasts() {
        val receiver = ComponentName(context, BleBroadcastReceiver::class.java)

        context.packageManager.setComponentEnabledSetting(
            receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP
        )
    }


   /**
    * The started flag is cleared before stopping, so it stays false even if stopScan throws.
    */
   override fun stopScanner() {
       if (bluetoothAdapter?.bluetoothLeScanner != null) {
            setStarted(false)

            try {
                appLogger.d(this.getLOG_TAG(), "Ble scanner from new version Stopped")

                bluetoothAdapter?.bluetoothLeScanner?.stopScan(pendingIntent)
                unregisterForBroadcasts()
            }
            catch(e:SecurityException)
            {
                e.printStackTrace()
            }
            }

   }
}
