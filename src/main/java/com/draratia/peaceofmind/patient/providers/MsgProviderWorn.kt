package com.draratia.peaceofmind.patient.providers

import android.content.Context

import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.sensorhw.AccelerometerSample
import com.draratia.peaceofmind.patient.sensorhw.MotionReader
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageWorn
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageWorn.WornStatus
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageWorn.WornStatus.NOT_WORN
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageWorn.WornStatus.POSSIBLY_NOT_WORN
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageWorn.WornStatus.WORN
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.Urgency
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.AppTimer
import com.draratia.peaceofmind.sharedlibrary.utils.getLOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.timeGeneratedAsDateTime
import com.draratia.peaceofmind.sharedlibrary.utils.toZonedDateTime

import java.util.ArrayList
import java.util.Vector

import kotlin.math.abs

import org.threeten.bp.Duration
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZonedDateTime

/*
 * Message Provider: Worn
 *
 * The provider monitors the change in device status between worn/not worn.
 * Additionally, it also calculates and tracks daily device transitions and worn time during the day.
 */

class MsgProviderWorn(context: Context, messageScheduler: PatientMessageScheduler,
                      private val appLogger: AppLogger,
                      private val msgProviderActivity: MsgProviderActivity,
                      private val motionReader: MotionReader,
                      private val prefs: AppPreferences) : MsgProviderBase(context, messageScheduler) {

    private var timerRunWornDetection: AppTimer? = null

    private val MIN_ACCELEROMETER_SAMPLES = 50
    private val WORN_DETECTION_SENSITIVITY = 0.27f
    private val SECONDS_DELAY_SEND = 150
    private val MAX_WORN_QUEUE_SIZE = 500

    /*
    Worn state detection scheme parameters.
     */
    private val POSSIBLY_NOT_WORN_THRESHOLD = 90 // This value * Worn Timer (5 sec) = seconds until we log NOT_WORN
    //If somebody has their phone in a purse, it's been roughly 7 min until the status would switch to NOT WORN
    private var consecutiveTimesPossiblyNotWorn = 0

    // What we sent to Cloud. Device worn status changes detected are kept
    // in deviceWornStatusQueue
    private var wornStatusSent = WornStatus.UNKNOWN

    private val deviceWornStatusQueue: MutableList<DataMessageWorn> = ArrayList()
    /**
     * This returns the live list itself, so callers see later additions and the removal of the
     * oldest entry.
     */
    fun getDeviceWornStatusQueue(): List<DataMessageWorn> {
        return deviceWornStatusQueue
    }

    override fun providesMessageType(messageType: MessageType): Boolean {
        return messageType == MessageType.WornMessage
    }

    override fun onPrepareToSendMessage() {
        // TODO: Implement device transitions limit
        // TODO: Add transitions to the message
        // We might have 10+ messages here
        val lastWornStatusInQueue: DataMessageWorn?

        appLogger.d(getLOG_TAG(this),"WornDebug: Calling onPrepareToSendMessages")

        if (deviceWornStatusQueue.size == 0) {
            appLogger.d("WornPrepareSend","No worn data to send.")
            return
        }
        appLogger.v(getLOG_TAG(this), "There are ${deviceWornStatusQueue.size} worn messages in the queue")
        // We are only going to push to Cloud the status change that we would like to retain
        // Check if it's different than what we sent to cloud before

        lastWornStatusInQueue = getLastWornStatus()!!
        if(lastWornStatusInQueue.getWornStatus() == wornStatusSent) {
            appLogger.d("WornPrepareSend", "Status has not changed: nothing to send.")
            return
        }

        // Only send once the last status is at least SECONDS_DELAY_SEND seconds old
        val seconds = getSecondsSinceStatusChange()
        appLogger.d(getLOG_TAG(this),"WornPrepareSend:Seconds since status change: $seconds")

        // Both preceding checks rely on the queue being non-empty, which the size check above
        // guarantees. A status is sent only once it has held for 150 s, so brief flips do not
        // reach the cloud.
        if(getSecondsSinceStatusChange() < SECONDS_DELAY_SEND) {
            appLogger.d("WornPrepareSend", "Too early to send the message: lets wait until it stabilizes.")
            // TODO: schedule the timer to recheck this after X seconds
            return
        }

        sendWornMessage(false)
    }

    override fun cleanProviderData() {
        // Resetting to UNKNOWN makes the next prepare or refresh resend the last queued status
        // even if it was sent before. The queue itself is kept.
        wornStatusSent = WornStatus.UNKNOWN
        consecutiveTimesPossiblyNotWorn = 0
    }

    /*
    We will send a Worn Update message whenever we have a device status change or when we receive a
    request to refresh.
     */
    private fun sendWornMessage(urgent: Boolean) {
        val lastWornStatusInQueue: DataMessageWorn = getLastWornStatus() ?: return
        if(lastWornStatusInQueue.getWornStatus() == wornStatusSent) {
            appLogger.i(getLOG_TAG(this),"Last sent worn status is $wornStatusSent while the last queued one is also ${lastWornStatusInQueue.getWornStatus()}, not sending the message")
            return
        }

        // The message carries only a worn/not-worn flag, so POSSIBLY_NOT_WORN is never sent.
        // Queued statuses are always WORN or NOT_WORN anyway.
        val wornMessage = DataMessageWorn(lastWornStatusInQueue.getWornStatus().isWorn())
        appLogger.d(getLOG_TAG(this),"WornPrepareSend: Pushed worn message to scheduler and set lastTransmittedWornStatus  to $wornStatusSent")
        if (urgent) wornMessage.urgency = Urgency.SendNow

        // Because wornStatusSent changes only on success, a rejected message is retried on the
        // next prepare or refresh.
        if(super.attemptAddMessageToQueue(wornMessage) == true) {
            // We should update status only if the message was queued successfully
            wornStatusSent = wornMessage.getWornStatus()
        }
    }

    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
        appLogger.d(getLOG_TAG(this),"WornDebug: onRefreshRequested")
        // A refresh sends urgently and skips the 150 s wait. It still sends nothing if the last
        // queued status was already sent.
        sendWornMessage(true)
    }


    override fun sentPushNotificationForMessageType(message: DataMessageBase) {
        // Override and display Worn push notification
        val worn = message as DataMessageWorn

        val body: String
        val title: String
        val pushNotificationIcon : String
        if(worn.mIsDeviceWorn) {
            title = context.getString(R.string.notification_worn_title_worn)
            body = context.getString(R.string.notification_worn_body_worn)
            pushNotificationIcon = "ic_phone_on"
        } else {
            title = context.getString(R.string.notification_worn_title_not_worn)
            body = context.getString(R.string.notification_worn_body_not_worn)
            pushNotificationIcon = "ic_phone_off"
        }
        appLogger.d(getLOG_TAG(this),"PNTC: prepare sending push notification from ${this.getProviderName()}")

        messageScheduler.sendAppropriatePushNotification(title, body, worn.messageType,
                pushNotificationIcon,
                message.messageId,
                onlyShowLast = true,
                urgent = false
        )
    }

    override fun getProviderType() : MessageProviderType {
        return MessageProviderType.WornMessageProvider
    }

    // TODO: Implement Worn/Heartrate subscription level(s)
    override fun getProviderRequiredSubscriptionLevel() : SubscriptionLevel {
        return SubscriptionLevel.membership_bronze
    }

    fun getLastWornStatus(): DataMessageWorn? {
        // Returns null only when nothing has been detected yet.
        if(deviceWornStatusQueue.size == 0) return null

        val returnValue = deviceWornStatusQueue.last()

        return returnValue
    }

    /**
     * Precondition: the queue must be non-empty, otherwise the !! throws.
     */
    fun getSecondsSinceStatusChange() : Long {
        val duration: Duration
        getLastWornStatus()!!
        val lastWornStatusTime = getLastWornStatus()!!.timeGeneratedAsDateTime()
        val currentTime = LocalDateTime.now()
        appLogger.d(getLOG_TAG(this), "LastWornStatusTime is $lastWornStatusTime")
        duration = Duration.between(lastWornStatusTime, currentTime)

        return duration.seconds
    }


    private fun runWornDetection() {
        val accelerometerData : Vector<AccelerometerSample> = motionReader.getRawAccelerometerHistory()

        if (accelerometerData.size < MIN_ACCELEROMETER_SAMPLES) {
            appLogger.d(getLOG_TAG(this),"Not enough data in the accelerometer buffer to run Worn detection.")
            return
        }

        var newWornStatus = checkIfDeviceWorn(accelerometerData)

        // Some of these concepts could be optimized. It was done this way to avoid problems
        // with passing parameters (such as isWorn state passed to queueWornMessageIfChanged)
        if (newWornStatus == POSSIBLY_NOT_WORN) {
            consecutiveTimesPossiblyNotWorn++

            // Have we hit the threshold that we can definitely say that the state is no longer worn?
            if(consecutiveTimesPossiblyNotWorn == POSSIBLY_NOT_WORN_THRESHOLD) {
                // The counter reaches the threshold only after 90 POSSIBLY_NOT_WORN results in a
                // row with no WORN or NOT_WORN between them. At a 5 s period that is 90 × 5 = 450
                // s, about 7.5 minutes. The counter is then reset below, so each further run of 90
                // produces another NOT_WORN.
                newWornStatus = NOT_WORN
            }
        }

        if(newWornStatus == WORN || newWornStatus == NOT_WORN) {
            appLogger.v(getLOG_TAG(this), "Detected that device status is: $newWornStatus")
            // Any definite result, including a flat NOT_WORN, restarts the POSSIBLY_NOT_WORN
            // streak.
            consecutiveTimesPossiblyNotWorn = 0

            queueWornMessageIfChanged(newWornStatus == WORN)
        }
    }

    // returns true if a message was added to the queue for the worn state change
    private fun queueWornMessageIfChanged(isWorn: Boolean) : Boolean {
        // If a Worn status is not new then not worth sending
        if (getLastWornStatus() != null &&
                getLastWornStatus()?.getWornStatus()?.isWorn() == isWorn
        ) {
            appLogger.v(getLOG_TAG(this),"Not adding worn status to send queue. Last status: ${getLastWornStatus()?.getWornStatus()?.name}" +
                    " compared to our result result of isWorn:$isWorn")
            return false
        }
        appLogger.i(getLOG_TAG(this), "Worn state has changed: adding to the send queue.")

        val wornMessage = DataMessageWorn(isWorn)
        if (deviceWornStatusQueue.isNotEmpty()) {
            onDeviceWornStatusChange(deviceWornStatusQueue.last(), wornMessage)
        } else {
            // First message in the queue: no previous status to compare with
            deviceWornStatusQueue.add(wornMessage)
        }
        return true
    }

    private fun onDeviceWornStatusChange(lastMessageInQueue: DataMessageWorn, currentMessage: DataMessageWorn) {
        // Diff in mins between the two messages
        val minutesSinceLast = Duration.between(
                lastMessageInQueue.timeGenerated!!.toZonedDateTime(),
                currentMessage.timeGenerated!!.toZonedDateTime()
                ).toMinutes()
        // Keys use only the day of the month (1–31), so the same day in another month maps to the
        // same key. AppPreferences reads a count saved in an earlier month as 0.
        val devStateDateKey = AppPreferences.PREF_KEY_WORN_TRANSITIONS(currentMessage.timeGenerated!!.toZonedDateTime().dayOfMonth)
        val savedDaystateDateKey = AppPreferences.PREF_KEY_TOTAL_WORN(currentMessage.timeGenerated!!.toZonedDateTime().dayOfMonth)
        val deviceTransitionsToday : Int = prefs.getTotalWornTransitions(devStateDateKey)
        val deviceWornTimeToday : Int = prefs.getTotalWornMinutes(savedDaystateDateKey)

        // Every change after the first counts as one transition for the day of the new message.
        prefs.saveTotalWornTransitions(devStateDateKey, deviceTransitionsToday + 1)
        // If the last status wasn't "Not worn"
        if(lastMessageInQueue.mIsDeviceWorn)
            prefs.saveTotalWornMinutes(savedDaystateDateKey, deviceWornTimeToday + minutesSinceLast.toInt())


        deviceWornStatusQueue.add(currentMessage)
        // At most 500 changes are kept. The oldest is dropped first, so the last entry is always
        // the newest status.
        if (deviceWornStatusQueue.size > MAX_WORN_QUEUE_SIZE) deviceWornStatusQueue.removeAt(0)
        if (currentMessage.mIsDeviceWorn == false) {
            msgProviderActivity.onDeviceNotWorn()
        }
    }

    /**
     * Yesterday is looked up by day of month only, matching how the counts were saved.
     */
    fun getYesterdayDeviceTransitionCount() : Int {
        val yesterday = ZonedDateTime.now().minusDays(1)
        val devStateDateKey = AppPreferences.PREF_KEY_WORN_TRANSITIONS(yesterday.dayOfMonth)
        return prefs.getTotalWornTransitions(devStateDateKey)
    }

    fun getYesterdayDeviceWornMinutes() : Int {
        val yesterday = ZonedDateTime.now().minusDays(1)
        val savedDaystateDateKey = AppPreferences.PREF_KEY_TOTAL_WORN(yesterday.dayOfMonth)
        return prefs.getTotalWornMinutes(savedDaystateDateKey)
    }

    override fun serviceStarted() {
        appLogger.i(getLOG_TAG(this), "ServiceStarted.")

        // 400 is the size of the accelerometer buffer
        if (400 < MIN_ACCELEROMETER_SAMPLES) {
            throw UnsupportedOperationException("Minimum number of accelerometer samples is " +
                    "not available for Worn Detection.")
        }

        motionReader.enableMotionSensing()

        // Detection repeats every 5000 ms. This is the period that POSSIBLY_NOT_WORN_THRESHOLD is
        // counted in.
        timerRunWornDetection = AppTimer(5000, true) {
            runWornDetection()
        }
    }

    override fun serviceStopped() {
        motionReader.disableMotionSensing()

        timerRunWornDetection?.stop()
    }

    private fun checkIfDeviceWorn(accelerometerData : Vector<AccelerometerSample>): WornStatus {
        val devicePlacedFlat = isDevicePlacedFlat(accelerometerData)
        if (devicePlacedFlat){
            appLogger.v(getLOG_TAG(this), "Detected that device is placed flat: NOT_WORN.")
            return NOT_WORN
        }
        appLogger.d(getLOG_TAG(this), "Detected that device is NOT placed flat. Checking if worn.")
        // Device is not placed flat. Check if it is being moved.

        // Transform vector to regular array
        val accelerometerDataArray = FloatArray(accelerometerData.size)
        for (i in 0 until accelerometerData.size) {
            accelerometerDataArray[i] = accelerometerData[i].intensity.toFloat()
        }

        // The 0f fallbacks are never reached, because runWornDetection returns early with fewer
        // than 50 samples.
        val minValue = accelerometerDataArray.minOrNull() ?: 0f
        val maxValue = accelerometerDataArray.maxOrNull() ?: 0f

        // Only the spread of intensity counts, not its level. For example, intensities between
        // 0.10 and 0.45 give 0.35, which is above 0.27, so the device is WORN. A spread of 0.20
        // gives POSSIBLY_NOT_WORN.
        val wornSum = Math.abs(minValue - maxValue)
        appLogger.v(getLOG_TAG(this), "Worn sum: $wornSum from threshold of ${WORN_DETECTION_SENSITIVITY}")

        // We have enough samples to run the algorithm on
        // Take the threshold that we measured, and check when the motion is over it,
        // it is a signal that the device has been picked up (worn)
        return if (wornSum > WORN_DETECTION_SENSITIVITY) WORN else POSSIBLY_NOT_WORN

    }

    private fun isDevicePlacedFlat(accelerometerValues : Vector<AccelerometerSample>) : Boolean {
        //TODO: Consider replacing with the built in Android phone rotational sensor

        var totalX = 0F
        var totalY = 0F
        var totalZ = 0F
        for(i in 0 until accelerometerValues.size) {
            totalX += accelerometerValues[i].x
            totalY += accelerometerValues[i].y
            totalZ += accelerometerValues[i].z
        }

        // The divisor is at least 50 here because runWornDetection checks the sample count first,
        // so this cannot divide by zero.
        val averageX = totalX / accelerometerValues.size
        val averageY = totalY / accelerometerValues.size
        val averageZ = totalZ / accelerometerValues.size

        val absAverageX = abs(averageX)
        val absAverageY = abs(averageY)
        val absAverageZ = abs(averageZ)

        // The device counts as flat when the x and y averages are near zero and the z magnitude
        // lies between 9.3 and 10.3. That band brackets one standard gravity (about 9.81) if
        // samples are in m/s². A flat result skips the 7.5 minute wait and yields NOT_WORN at
        // once.
        if (absAverageX < 0.4 && absAverageY < 0.5 && absAverageZ > 9.3 && absAverageZ < 10.3)
            return true
        return false
    }

    override fun <T : DataMessageBase> reduceMessages(messagesList: List<T>): List<T> {
        // Remove duplicate worn messages: ex. worn => worn => not worn => worn => can become => worn not worn worn
        val reducedWornListMessages : MutableList<T> = mutableListOf()
        for((index, message) in messagesList.withIndex()) {
            val nextMessage: T?
            nextMessage = if(index < messagesList.lastIndex) messagesList[index + 1] else null
            // Only the last message of each run of equal states is kept. For example, worn, worn,
            // not worn, worn keeps the 2nd, 3rd and 4th. Every item is cast to DataMessageWorn.
            if(nextMessage == null || (message as DataMessageWorn).mIsDeviceWorn != (nextMessage as DataMessageWorn).mIsDeviceWorn) {
                reducedWornListMessages.add(message)
            }
        }
        appLogger.d(getLOG_TAG(this), "Reduced ${messagesList.size} Worn messages to ${reducedWornListMessages.size}")
        return reducedWornListMessages
    }

    override fun getProviderName(): String {
        return "Worn message provider"
    }
}
