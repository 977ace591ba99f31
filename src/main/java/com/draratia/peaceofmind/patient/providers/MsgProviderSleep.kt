package com.draratia.peaceofmind.patient.providers

import android.content.Context

import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.util.GoogleFitHelper
import com.draratia.peaceofmind.patient.util.IndoorLocationChange
import com.draratia.peaceofmind.patient.util.IndoorLocationConfig
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageSleep
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages_from_caregiver.ToPatientMessageSettings
import com.draratia.peaceofmind.sharedlibrary.repository.RepCaregiverSettings
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.AppTimer
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.toTimestamp

import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.ZonedDateTime

// Just checks at the user's wake time if there was immediate activity detected.
class MsgProviderSleep(context: Context, messageScheduler: PatientMessageScheduler, googleFitHelper: GoogleFitHelper,
                       private val appLogger: AppLogger,
                       private val repCaregiverSettings: RepCaregiverSettings,
                       private val repPairingInfo: RepPairingInfo)
    : MsgProviderBase(context, messageScheduler) {

    /**
     * Motion source polled by checkForPoorSleep. Without detected motion a poll records nothing.
     */
    private val indoorLocationChange: IndoorLocationChange = IndoorLocationChange(IndoorLocationConfig.NIGHT_MOTION, googleFitHelper, context)
    /**
     * Meaningful only while latestAwakeTimeValid is true.
     */
    private var latestConfirmedAwakeTime: ZonedDateTime = ZonedDateTime.now(Clock.systemDefaultZone())
    private var latestAwakeTimeValid = false
    /**
     * Pairings already sent this night's sleep message. The night ends once all of them have it.
     */
    private val sleepMessageSentTo = mutableSetOf<String>()
    /**
     * 24 counters indexed by hour 0-23. They must be filled by initializeActivityHistoryIfEmpty
     * before the first check, or indexing throws.
     */
    private var activityByHour: MutableList<Int> = mutableListOf()
    private var timerRunNightMotionDetection: AppTimer? = null

    companion object {
        const val LATEST_ALLOWED_SLEEP_TIME_HRS = 3
        var MIN_SLEEP_TIME_HOURS = 7 // 7 hours until someone is marked as having poor sleep
        const val EARLIEST_ALLOWED_SLEEP_TIME_HRS = 20 // If the user is wide awake before 8pm then wait until they go to sleep...
        const val EARLIEST_ALLOWED_WAKE_TIME_HRS = 5 // Consider early bird or early riser symptoms likely after this time in the morning
    }

    override fun getProviderType(): MessageProviderType {
        return MessageProviderType.SleepMessageProvider
    }

    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel {
        return SubscriptionLevel.membership_silver
    }

    override fun providesMessageType(messageType: MessageType): Boolean {
        if (messageType == MessageType.SleepMessage) {
            return true
        }
        return false
    }

    override fun onPrepareToSendMessage() {
    }

    override fun sentPushNotificationForMessageType(message: DataMessageBase) {
        // Assumes only sleep messages arrive here. Any other type throws ClassCastException.
        val sleepMsg = message as DataMessageSleep
        val pushNotificationMsg = if (sleepMsg.mPoorSleep) {
            context.getString(R.string.notification_sleep_body_bad)
        } else {
            context.getString(R.string.notification_sleep_body_good)
        }
        appLogger.d(LOG_TAG, "PNTC: prepare sending push notification from " + getProviderName())
        messageScheduler.sendAppropriatePushNotification(context.getString(R.string.notification_sleep_title),
                pushNotificationMsg, sleepMsg.messageType, "ic_sleep", message.messageId, true, true)
    }

    override fun cleanProviderData() {
        // Only the flag and the pairings sent are reset. Hourly counts and the last awake time are
        // kept.
        latestAwakeTimeValid = false
        sleepMessageSentTo.clear()
    }

    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
    }

    override fun getProviderName(): String {
        return "Poor Sleep message provider"
    }

    private fun checkForPoorSleep(pairingGuid: String, countActivity: Boolean) {
        if (!indoorLocationChange.didIndoorMotionOccur()) {
            appLogger.d(LOG_TAG, "Not enough information to determine if user is awake.")
            return
        }
        val currentTime = ZonedDateTime.now(Clock.systemDefaultZone())
        val caregiverSettings: ToPatientMessageSettings = repCaregiverSettings.getCaregiverSettingsByPairingGuid(pairingGuid)

        // Counted once a poll, before the time-window test, so motion at any hour is recorded.
        if (countActivity) activityByHour[currentTime.hour] = activityByHour[currentTime.hour] + 1

        // Hours 4-19 are daytime. Motion at 20-23 or 0-3 falls through and marks the user awake.
        if (currentTime.hour < EARLIEST_ALLOWED_SLEEP_TIME_HRS && currentTime.hour > LATEST_ALLOWED_SLEEP_TIME_HRS) {
            // Example: nightEndTime 19 gives hour 7, while 15 gives 3, raised to 5.
            val earliestWakeUpHour = (caregiverSettings.nightEndTime - 12).coerceAtLeast(EARLIEST_ALLOWED_WAKE_TIME_HRS)
            // Each pairing gets at most one message after each stretch of night-time motion.
            if (currentTime.hour >= earliestWakeUpHour && latestAwakeTimeValid && sleepMessageSentTo.add(pairingGuid)) {
                // Motion at or after the earliest wake-up hour, following confirmed night-time activity,
                // ends the sleep period.
                sendSleepMessage(pairingGuid, currentTime)
                // Once every pairing has it, the flag is cleared and the next night starts from 24
                // zeros.
                if (sleepMessageSentTo.containsAll(repPairingInfo.pairingGuids)) {
                    latestAwakeTimeValid = false
                    sleepMessageSentTo.clear()
                    clearHourlyActivityHistory()
                }
            }
            return
        }
        // Motion during the night hours means the user is still awake.
        appLogger.i(LOG_TAG, "Confirmed that user is still awake at hour: " + currentTime.hour)
        latestConfirmedAwakeTime = currentTime
        latestAwakeTimeValid = true
        sleepMessageSentTo.clear()
    }

    private fun sendSleepMessage(pairingGuid: String, currentTime: ZonedDateTime) {
        // Whole minutes over 60. Example: awake at 23:40, up at 07:10 gives 450 minutes, 7.5
        // hours, not poor sleep. 7.0 or less counts as poor.
        val sleepHours = Duration.between(latestConfirmedAwakeTime, currentTime).toMinutes() / 60.0f
        appLogger.i(LOG_TAG, "Detected a total sleep duration of: $sleepHours hours.")

        // No amplitude is measured here, so 0 is always sent.
        val accelAmplitude = 0.0F

        // Confim patient's sleep duration is detected to be lower than the minimum specified re: poor sleep.
        val mrSleepMsg = DataMessageSleep(sleepHours, toTimestamp(latestConfirmedAwakeTime),
                toTimestamp(currentTime), accelAmplitude, sleepHours <= MIN_SLEEP_TIME_HOURS, activityByHour.toMutableList())
        mrSleepMsg.toPairingGuidTarget = pairingGuid
        super.attemptAddMessageToQueue(mrSleepMsg)
    }

    private fun clearHourlyActivityHistory() {
        activityByHour.clear()
        initializeActivityHistoryIfEmpty()
    }

    private fun initializeActivityHistoryIfEmpty() {
        if (activityByHour.isEmpty()) {
            for (i in 0..23) {
                activityByHour.add(0)
            }
        }
    }

    override fun serviceStarted() {
        appLogger.i(LOG_TAG, "Poor sleep change service has started.")
        // Existing counts survive a stop and restart, because this fills the list only when it is
        // empty.
        initializeActivityHistoryIfEmpty()

        val milliSeconds = 30000L
        // Fires with a 30000 ms interval. Every pairing shares the same awake time, flag and
        // hourly counts, and the first one counts the poll's motion.
        timerRunNightMotionDetection = AppTimer(milliSeconds, true) {
            repPairingInfo.pairingGuids.forEachIndexed { index, pairingGuid ->
                checkForPoorSleep(pairingGuid, countActivity = index == 0)
            }
        }
    }

    override fun serviceStopped() {
        appLogger.i(LOG_TAG, "Poor sleep change service has stopped.")
        timerRunNightMotionDetection?.stop(true)
    }
}
