/*
 * Turns Android's battery broadcast into DataMessageBattery readings for the scheduler.
 * serviceStarted registers one receiver and serviceStopped removes it, and receiverRegistered
 * keeps each call from acting twice. Each broadcast goes through onBatteryChanged, which builds
 * the message in makeBatteryMessage, filters it against lastReportedLevel and queues it. A refresh
 * request reads the sticky broadcast directly and queues it without the threshold check. Only
 * readings flagged with forceNotification lead to a push notification.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBattery
import com.draratia.peaceofmind.sharedlibrary.messages.Importance
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.Urgency
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import kotlin.math.abs

/**
 * Reports the battery level from the (sticky) battery broadcast. A reading is queued when the level
 * moved by the remote-config threshold since the last one reported; below the low-battery value
 * the smaller "on low" threshold applies and, while not charging, the caregivers are notified.
 */
class MsgProviderBattery(
    context: Context,
    messageScheduler: PatientMessageScheduler,
    private val logger: AppLogger,
    private val pmRemoteConfig: PMRemoteConfig,
    private val appPrefs: AppPreferences
) : MsgProviderBase(context, messageScheduler) {

    // Level of the last reading queued, null when nothing was reported yet
    private var lastReportedLevel: Int? = null

    /**
     * Guards against registering the same receiver twice or unregistering one that is not
     * registered; Context.unregisterReceiver throws IllegalArgumentException in the second case.
     */
    private var receiverRegistered = false

    /**
     * There is one receiver instance, so the unregister in serviceStopped removes exactly what
     * serviceStarted registered.
     */
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            onBatteryChanged(intent)
        }
    }

    override fun getProviderType(): MessageProviderType = MessageProviderType.BatteryMessageProvider

    override fun getProviderName(): String = "Battery message provider"

    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel = SubscriptionLevel.membership_free

    override fun providesMessageType(messageType: MessageType): Boolean {
        return messageType == MessageType.BatteryMessage
    }

    override fun serviceStarted() {
        logger.d(LOG_TAG, "Battery provider started")
        // The battery broadcast is sticky, so registering also delivers the current state at once
        if (!receiverRegistered) {
            context.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            receiverRegistered = true
        }
    }

    override fun serviceStopped() {
        logger.d(LOG_TAG, "Battery provider stopped")
        if (receiverRegistered) {
            context.unregisterReceiver(batteryReceiver)
            receiverRegistered = false
        }
    }

    override fun onPrepareToSendMessage() {
        // Readings are queued as the battery changes
    }

    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
        // With a null receiver nothing is registered, and the call only returns the last sticky
        // battery intent; if that is null, the refresh is dropped.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
        val message = makeBatteryMessage(intent) ?: return
        // Refresh answers skip the change threshold and the low-battery warning, but they still
        // move lastReportedLevel, so later broadcasts compare against this reading.
        message.urgency = Urgency.SendNow
        if (attemptAddMessageToQueue(message)) {
            lastReportedLevel = message.mBatteryLevel
        }
    }

    override fun cleanProviderData() {
        // With no previous level, the next broadcast is always queued.
        lastReportedLevel = null
    }

    private fun onBatteryChanged(intent: Intent) {
        val message = makeBatteryMessage(intent) ?: return
        val level = message.mBatteryLevel
        val lowValue = pmRemoteConfig.getBatteryLevelLowValue()
        // Example with a low value of 20 and thresholds of 10 (normal) and 5 (on low): last
        // reported 30 and now 22 gives a change of 8, below 10, so nothing is sent; now 19 uses 5,
        // and 11 is at least 5, so the reading is queued.
        val threshold = if (level <= lowValue) {
            pmRemoteConfig.getBatteryLevelChangeReportThresholdOnLowPct()
        } else {
            pmRemoteConfig.getBatteryLevelChangeReportThresholdPct()
        }

        val lastLevel = lastReportedLevel
        if (lastLevel != null && abs(level - lastLevel) < threshold) {
            logger.v(LOG_TAG, "Battery level $level within $threshold% of the last reported $lastLevel, not sending")
            return
        }

        // A charging or full battery keeps a low reading at its default importance and without the
        // forced push.
        if (level <= lowValue && !message.mIsCharging) {
            message.importance = Importance.Warning
            message.forceNotification = true
        }
        logger.d(LOG_TAG, "Battery message is $message")
        // lastReportedLevel moves only when the queue accepts the message, so on the next
        // broadcast a rejected reading is still compared against the old level.
        if (attemptAddMessageToQueue(message)) {
            lastReportedLevel = level
        }
    }

    private fun makeBatteryMessage(intent: Intent): DataMessageBattery? {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // A missing EXTRA_LEVEL falls back to -1, and a zero or missing scale would divide by
        // zero, so either case yields no message.
        if (level < 0 || scale <= 0) {
            logger.w(LOG_TAG, "Battery broadcast without a level")
            return null
        }
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        val plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        // The percentage comes from integer division after multiplying: level 199 on scale 200
        // gives 19900 / 200 = 99. Only AC power sets the third flag.
        return DataMessageBattery(level * 100 / scale, isCharging, plugged == BatteryManager.BATTERY_PLUGGED_AC)
    }

    override fun sentPushNotificationForMessageType(message: DataMessageBase) {
        // The cast throws ClassCastException if a message of another type is passed in.
        val batteryMessage = message as DataMessageBattery
        if (batteryMessage.forceNotification) {
            logger.d(LOG_TAG, "PNTC: prepare sending push notification from $providerName")
            messageScheduler.sendAppropriatePushNotification(
                context.getString(R.string.notification_battery_title, batteryMessage.mBatteryLevel),
                context.getString(R.string.notification_battery_body),
                batteryMessage.messageType,
                "ic_battery_low",
                message.messageId
            )
        }
    }
}
