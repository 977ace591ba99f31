/*
 * Watches for indoor motion during each paired caregiver's night hours and queues an urgent
 * night-motion message for that pairing. serviceStarted creates an AppTimer whose callback walks
 * every pairing record and calls checkForNightMotion for each guid, and serviceStopped stops it.
 * checkForNightMotion reads the night window from that pairing's caregiver settings and tests the
 * current hour. Only inside the window does it ask the shared IndoorLocationChange whether motion
 * occurred. A hit goes through sendNightMotionMessage into the queue, and
 * sentPushNotificationForMessageType turns such a message into a push notification.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context

import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.util.GoogleFitHelper
import com.draratia.peaceofmind.patient.util.IndoorLocationChange
import com.draratia.peaceofmind.patient.util.IndoorLocationConfig
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageNightMotion
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.Urgency
import com.draratia.peaceofmind.sharedlibrary.repository.RepCaregiverSettings
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.AppTimer
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG

import org.threeten.bp.Clock
import org.threeten.bp.ZonedDateTime

class MsgProviderNightMotion(
    context: Context,
    messageScheduler: PatientMessageScheduler,
    googleFitHelper: GoogleFitHelper,
    private val appLogger: AppLogger,
    private val repPairingInfo: RepPairingInfo,
    private val repCaregiverSettings: RepCaregiverSettings
) : MsgProviderBase(context, messageScheduler) {
    /**
     * Null until serviceStarted; the ?. call in serviceStopped covers a stop that comes before any
     * start.
     */
    private var timerRunNightMotionDetection: AppTimer? = null
    /**
     * One instance serves every pairing; it is configured for night motion and backed by
     * GoogleFitHelper.
     */
    val indoorLocationChange = IndoorLocationChange(
            IndoorLocationConfig.NIGHT_MOTION,
            googleFitHelper,
            context)

    override fun cleanProviderData() {
    }

    override fun providesMessageType(messageType: MessageType): Boolean {
        return when (messageType) {
            MessageType.NightMotionMessage -> true
            else -> false
        }
    }

    //////////////////////////////////////////
    ////  Handling Message for the Patient ///
    //////////////////////////////////////////

    //If you sent the patient a push notification, or have a pending message, etc, handle that here
    override fun sentPushNotificationForMessageType(message: DataMessageBase) {
        // The message must be a DataMessageNightMotion, otherwise the cast throws
        // ClassCastException.
        val nightMotionMessage = message as DataMessageNightMotion

        appLogger.d(LOG_TAG, "PNTC: prepare sending push notification from " + providerName)

        val title = context.getString(R.string.notification_nightmotion_title)
        val body = context.getString(R.string.notification_nightmotion_body)
        // Title and body come from string resources; the icon name is ic_awake, and the message's
        // own type and id go with them.
        messageScheduler.sendAppropriatePushNotification(
                title,
                body,
                nightMotionMessage.messageType,
                "ic_awake",
                message.messageId,
                true,
                true
        )
    }

    ///////////////////////////
    ////  Provider Identity ///
    ///////////////////////////

    override fun getProviderName(): String { return "Night activity message provider" }

    override fun getProviderType(): MessageProviderType {
        return MessageProviderType.NightMotionMessageProvider
    }

    //If a subscription is required, indicate the subscription level that this message type requires
    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel {
        return SubscriptionLevel.membership_silver
    }

    ///////////////////////////////////////////////
    ////  State of the Provider like Start/Stop  ///
    ///////////////////////////////////////////////

    override fun serviceStarted() {
        appLogger.i(LOG_TAG, "Night motion service has started.")

        // Each timer callback checks every pairing on its own, so several pairings whose night
        // windows contain the current hour can each get a message.
        timerRunNightMotionDetection = AppTimer(
                30000.toLong(),
                true,
                {
                    appLogger.v(LOG_TAG, "Timer callback.")

                    val patientInfoList = repPairingInfo.allPairingRecordList
                    for (i in patientInfoList) {
                        checkForNightMotion(i.pairing_guid)
                    }
                }
        )
    }

    override fun serviceStopped() {
        appLogger.i(LOG_TAG, "Night motion service has stopped.")
        timerRunNightMotionDetection?.stop()
    }

    /////////////////////////////////////////////
    ////  Sending Messages to the Care Giver  ///
    /////////////////////////////////////////////

    override fun onPrepareToSendMessage() {
    }

    private fun checkForNightMotion(pairingGuid: String) {
        // The hour is taken in the device's default zone, so the stored start and end are read as
        // local hours.
        val currentHour = ZonedDateTime.now(Clock.systemDefaultZone())
        var isNightTime = false
        val caregiverSettings = repCaregiverSettings.getCaregiverSettingsByPairingGuid(pairingGuid)
        val rangeStart = caregiverSettings.nightStartTime
        val rangeEnd = caregiverSettings.nightEndTime

        //Range within a single day, end hour excluded
        if (rangeStart <= rangeEnd) {
            // Example: start 1 and end 5 match hours 1 to 4. When start equals end the range is
            // empty, so that window never counts as night.
            if (currentHour.hour in rangeStart..(rangeEnd - 1)) {
                isNightTime = true
                appLogger.d(LOG_TAG, "NIGHTMOTIONRANGETEST: current night time = " + currentHour.hour + ", rangeEnd = " + caregiverSettings.nightEndTime + ", rangeStart = " + caregiverSettings.nightStartTime + " 1")
            }
        }
        //Negative range, For example rangeStart = 11 PM or 2300 hours, rangeEnd = 600 hours
        else {
            // Example: start 22 and end 6 match 22, 23 and 0 through 5, while hour 6 falls
            // outside.
            if (currentHour.hour >= caregiverSettings.nightStartTime ||
                    currentHour.hour < caregiverSettings.nightEndTime) {
                isNightTime = true
                appLogger.d(LOG_TAG, "NIGHTMOTIONRANGETEST: current night time = " + currentHour.hour + ", rangeEnd = " + caregiverSettings.nightEndTime + ", rangeStart = " + caregiverSettings.nightStartTime + " 2")
            }
        }

        appLogger.d(LOG_TAG, "Current hour is: " + currentHour.hour + ". Valid Range: " + isNightTime + ". Start hour: " + caregiverSettings.nightStartTime + ". End hour: " + caregiverSettings.nightEndTime)

        // Because && stops at false, motion is queried only when the hour is inside the window.
        if (isNightTime && indoorLocationChange.didIndoorMotionOccur()) {
            sendNightMotionMessage(pairingGuid)
        }
    }

    private fun sendNightMotionMessage(pairingGuid:String) {
        // Marked SendNow and addressed to one pairing, so each pairing that has motion gets its
        // own message.
        val message = DataMessageNightMotion(true)
        message.urgency = Urgency.SendNow
        message.toPairingGuidTarget = pairingGuid
        attemptAddMessageToQueue(message)
    }

    /**
     * Refresh requests are ignored; night motion is reported only from the timer.
     */
    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
        //Not Implemented
    }
}
