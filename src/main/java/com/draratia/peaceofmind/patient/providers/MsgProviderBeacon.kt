/*
 * Collects BLE beacon readings into a map keyed by beacon id while a scanner runs, and turns them
 * into one beacon message when the scheduler asks for a message or a refresh arrives. After each
 * send the map is emptied, scanning stops and scanResetTimer is reset; its callback restarts the
 * scanner, so readings build up only between one off period and the next send. Push notifications
 * for a sent message pick a hot or cold text from its inside temperatures.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.beacon.BeaconBaseReader
import com.draratia.peaceofmind.patient.beacon.BeaconInfo
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.communication.AppCommunicationHelper
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBeacon
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.AppTimer
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.temperatureForLocale
import org.koin.core.component.inject
import kotlin.math.max

class MsgProviderBeacon(
        context: Context,
        messageScheduler: PatientMessageScheduler,
        private val appLogger: AppLogger,
        private val beaconReader: BeaconBaseReader,
        private val pmRemoteConfig: PMRemoteConfig,
        private val prefs: AppPreferences
) : MsgProviderBase(context, messageScheduler) {
    private val appCommunicationHelper: AppCommunicationHelper by inject()

    // we will scan for BLE Beacon devices not more than once every ... minutes
    private val FLOOD_PROTECTION_MINUTES = 10

    // to keep list of all available beacons
    private val beaconMap: MutableMap<String, BeaconInfo> = mutableMapOf()

    // timer that will tell when we can start scanning again for Beacons
    private val scanResetCallback: () -> Unit = {
        appLogger.d(LOG_TAG, "Start scanning so we are ready to send next beacon message")
        beaconReader.startScanner()
    }

    /**
     * The interval is computed once, when the provider is built, so later changes to the remote
     * config or the debug setting don't reach it; the timer is stopped at once and is reset by
     * pauseBeaconScanningForSomeTime after each send.
     */
    private val scanResetTimer = AppTimer(calculateBeaconOffInterval(), false, scanResetCallback).apply { stop() }

    /**
     * The longer of the message interval and FLOOD_PROTECTION_MINUTES, scaled by the beacon off time ratio.
     */
    private fun calculateBeaconOffInterval(): Long {
        val messageIntervalMS = pmRemoteConfig.getMessageIntervalMS(prefs.isDebugSettingOn()).toLong()
        val beaconFloodProtectionTimer = (FLOOD_PROTECTION_MINUTES * 60 * 1000).toLong()
        // Example: a 300000 ms message interval loses to the 600000 ms flood floor, and a ratio of
        // 0.5 gives 300000 ms, logged as 300 seconds.
        val interval = (max(messageIntervalMS, beaconFloodProtectionTimer) * pmRemoteConfig.getBeaconOffTimeRatio()).toLong()

        appLogger.v(LOG_TAG, "After each message we will stop scanning and start in ${interval/1000} seconds")
        return interval
    }

    override fun onPrepareToSendMessage() {
        // With no readings since the last send, nothing is queued and the scanner and timer are
        // left as they are.
        if(beaconMap.isEmpty()) {
            appLogger.d(LOG_TAG, "Beacon map is empty.")
        } else {
            sendBleBeaconMessages()
        }
    }

    override fun serviceStarted() {
        // when we get something from the scanner - we receive a callback and save the value in the map
        beaconReader.registerCallback({beaconInfo ->
            beaconMap[beaconInfo.beaconId] = beaconInfo
        })

        beaconReader.startScanner()
    }

    override fun serviceStopped() {
        // Stopping the timer first keeps its callback from restarting the scanner after the
        // provider has shut it down.
        scanResetTimer.stop()

        beaconReader.stopScanner()
        beaconReader.unregisterCallback()
    }

    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
        val messageSent = beaconMap.isNotEmpty()
        if (messageSent) {
            sendBleBeaconMessages()
        } else {
            appLogger.d(LOG_TAG, "Beacon map empty - not sending the message")
        }

        // if we are not scanning by now - give it a try and activate scanner anyway
        if(!messageSent && !beaconReader.started && providerStarted) {
            appLogger.d(LOG_TAG, "Refresh requested while we were not scanning, start scan just in case")
            beaconReader.startScanner()
            scanResetTimer.pause()
        }
    }

    override fun cleanProviderData() {
    }

    override fun getProviderType(): MessageProviderType {
        return MessageProviderType.BeaconMessageProvider
    }

    override fun getProviderName(): String {
        return "Beacon message provider"
    }

    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel {
        return SubscriptionLevel.membership_gold
    }

    override fun sentPushNotificationForMessageType(message: DataMessageBase) {
        // Expects a DataMessageBeacon with a non-empty mInsideTemperature list; any other message
        // fails the cast or the !! checks.
        val dataMessageBeacon = message as DataMessageBeacon
        val highestTemp = dataMessageBeacon.mInsideTemperature?.maxOrNull()!!
        val lowestTemp = dataMessageBeacon.mInsideTemperature?.minOrNull()!!

        val notificationTitle = context.getString(R.string.notification_beacon_title,
            highestTemp.temperatureForLocale())
        appLogger.d(LOG_TAG, "PNTC: prepare sending push notification from ${getProviderName()}")

        // The hot check comes first, so temperatures [30.0, 10.0] give the hot text even though
        // the lowest is also cold; if neither limit is reached, no notification is sent.
        when {
            highestTemp >= 27.77 -> {
                val notificationMessage = context.getString(R.string.notification_beacon_body_hot)
                messageScheduler.sendAppropriatePushNotification(notificationTitle, notificationMessage, dataMessageBeacon.messageType,
                    "ic_sunny", message.messageId, true, true)
            }
            lowestTemp <= 14.44 -> {
                val notificationMessage = context.getString(R.string.notification_beacon_body_cold)
                messageScheduler.sendAppropriatePushNotification(notificationTitle, notificationMessage, dataMessageBeacon.messageType,
                    "ic_snowflake", message.messageId, true, true)
            }
        }

    }

    override fun providesMessageType(messageType: MessageType): Boolean {
        return messageType == MessageType.BeaconMessage
    }

    private fun sendBleBeaconMessages() {
        appLogger.d(LOG_TAG, "Sending beacon message...")
        // Every list maps beaconMap.values in the same iteration order, so index i in each list
        // belongs to the same beacon.
        val beaconId = beaconMap.values.map { it.beaconId }
        val insideTemperature =  beaconMap.values.map { it.insideTemp }
        val beaconRssi =  beaconMap.values.map { it.rssi }
        val beaconBattery = beaconMap.values.map { it.batteryLevel }
        val beaconHumidity = beaconMap.values.map { it.humidity }

        // Battery comes before rssi in the constructor arguments, unlike the order the lists are
        // built in.
        attemptAddMessageToQueue(DataMessageBeacon(beaconId, insideTemperature, beaconBattery, beaconRssi, beaconHumidity))
        appLogger.d(LOG_TAG, "message Beacon is created and ready to be sent with values: Beacon id = ${beaconId}, " +
            "inside temperature = ${insideTemperature}, BeaconBattery level = ${beaconBattery} BeaconRssi level = ${beaconRssi}")

        beaconMap.clear() // previous beaconInfo values will be reused - reset the map to avoid that

        pauseBeaconScanningForSomeTime()
    }

    private fun pauseBeaconScanningForSomeTime() {
        appLogger.d(LOG_TAG, "We sent a beacon message, now stop scanning for some time")
        // Scanning resumes only when scanResetCallback fires after the off interval.
        beaconReader.stopScanner()
        scanResetTimer.reset()
    }
}
