/*
 * Scans recent accelerometer history for a hard impact followed by stillness, and queues an urgent
 * fall message and sends a report email when every veto check passes. serviceStarted turns on
 * motion sensing and starts a timer. Each tick of that timer calls runFallDetection, tallies the
 * returned FallDetectionResult in fallDetectionStatistics and emails when a fall is detected.
 * serviceStopped tears the timers down. runFallDetection reads buffers from MotionReader,
 * GPSReader, ScreenReceiver and MsgProviderWorn, and its helper checks assume the raw
 * accelerometer buffer is ordered by timestamp. The statistics map and its start time are shared
 * between the timer coroutine and the email builder.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context

import com.draratia.peaceofmind.patient.PatientApplication
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.receivers.ScreenReceiver
import com.draratia.peaceofmind.patient.sensorhw.AccelerometerSample
import com.draratia.peaceofmind.patient.sensorhw.GPSReader
import com.draratia.peaceofmind.patient.sensorhw.MotionReader
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.OutdoorLocationChange
import com.draratia.peaceofmind.sharedlibrary.communication.AppCommunicationHelper
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageFall
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageWorn
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.Urgency
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppDateTimeUtils
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.AppTimer
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import com.draratia.peaceofmind.sharedlibrary.utils.getLOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.toRoundedString

import java.util.Vector

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.ZonedDateTime

/**
 * Message provider for fall events; context and messageScheduler are passed through to
 * MsgProviderBase.
 */
class MsgProviderFall(
    context: Context,
    messageScheduler: PatientMessageScheduler,
    internal val appLogger: AppLogger,
    private val motionReader: MotionReader,
    private val gpsReader: GPSReader,
    private val msgProviderWorn: MsgProviderWorn,
    private val screenReceiver: ScreenReceiver,
    private val outdoorManager: OutdoorLocationChange,
    internal val appCommunicationHelper: AppCommunicationHelper,
    private val appPreferences: AppPreferences,
    private val repUserInfo: RepUserInfo,
    private val pmConfig: PMRemoteConfig,
) : MsgProviderBase(context, messageScheduler) {
    /**
     * Linear-acceleration intensity at or above which a sample in the inactivity window counts as
     * a sign of ongoing activity.
     */
    private val HIGH_ACTIVITY_THRESHOLD: Double = 1.9
    /**
     * With a count threshold of 1, a single sample at or above 1.9 in the window is enough to veto
     * the fall as UserStillActive.
     */
    private val HIGH_ACTIVITY_COUNT_THRESHOLD:Int = 1
    /**
     * Size of the inactivity window in linear samples, and also how many samples must exist after
     * the peak before analysis proceeds.
     */
    private val INACTIVITY_SMPL_THRESHOLD:Int = 250
    /**
     * Compared in milliseconds, as 2 * 60 * 1000 = 120000, against the time since the screen was
     * last on.
     */
    private val SCREEN_ON_DELAY_MIN = 2 // if screen turned on this many minutes ago, a fall is not registered
    /**
     * Compared against MsgProviderWorn.getSecondsSinceStatusChange(); a worn change less than 120
     * seconds ago vetoes the fall.
     */
    private val WORN_CHANGE_THRESHOLD_SECONDS: Int = 120
    /**
     * Peak intensity of the last fall handed to the queue, written on the main dispatcher and read
     * when building the real-fall email.
     */
    internal var fallDetectionLastFallIntensity: Float = 0f

    /**
     * One value per exit of runFallDetection; only FallDetected means a message was accepted,
     * while NotSentFlood means all checks passed but the queue refused it.
     */
    enum class FallDetectionResult {
        NoAccelerationData,
        LowIntensity,
        Driving,
        ScreenOn,
        ScreenRecentlyOn,
        NoLookAhead,
        UserStillActive,
        NotWorn,
        RecentWornChange,
        WasFlatBefore,
        WasFlatAfter,
        FlatNow,
        NotOnFloor,
        FallDetected,
        NotSentFlood
    }

    /**
     * Counts how often each result occurred since fallDetectionStatisticsStart; a result absent
     * from the map has occurred zero times, and the map is cleared on every serviceStarted.
     */
    internal val fallDetectionStatistics = mutableMapOf<FallDetectionResult, Int>()
    private var fallDetectionStatisticsStart: ZonedDateTime = ZonedDateTime.now()

    /**
     * Drives the periodic detection runs; null while the service is stopped.
     */
    private var timerRunFallDetection: AppTimer? = null

    /**
     * Created only when the debug setting is on at service start; stopped and nulled in
     * serviceStopped.
     */
    private var debugFallEmailTimer : AppTimer? = null

    /**
     * Only MessageType.FallMessage is served by this provider.
     */
    override fun providesMessageType(messageType: MessageType): Boolean {
        return messageType == MessageType.FallMessage
    }

    /**
     * The cast assumes the scheduler passes only fall messages here; any other message type throws
     * ClassCastException.
     */
    override fun sentPushNotificationForMessageType(message: DataMessageBase) {
        val messageFall = message as DataMessageFall
        appLogger.d(this.getLOG_TAG(), "PNTC: prepare sending push notification from " + getProviderName())
        // Uses the fall title and body strings with the "ic_warning" icon; the two trailing flags
        // are passed through as false and true.
        messageScheduler.sendAppropriatePushNotification(
                                                    context.getString(R.string.notification_fall_title),
                                                    context.getString(R.string.notification_fall_body),
                                                    messageFall.messageType,
                                                    "ic_warning",
                                                    message.messageId,
                                                    false,
                                                    true)
    }


    override fun getProviderType(): MessageProviderType
        {
            return MessageProviderType.FallMessageProvider
        }

    /**
     * Nothing to prepare, since the fall message is built in full by
     * sendFallMessageWithFloodProtection.
     */
    override fun onPrepareToSendMessage() {

    }

    /**
     * Fall detection needs only the free membership level.
     */
    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel
        {
            return SubscriptionLevel.membership_free
        }

    override fun cleanProviderData() {

    }

    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {

    }

    override fun getProviderName(): String {
        return "Fall message provider"
    }

    override fun serviceStarted() {
        // Motion sensing must be on for MotionReader to fill the histories that runFallDetection
        // reads.
        motionReader.enableMotionSensing()

        //debug
        fallDetectionStatistics.clear()
        // Resetting here means the debug email always reports counts since the most recent service
        // start.
        fallDetectionStatisticsStart = ZonedDateTime.now()

        // The timer is created with 5000 ms; each tick launches runFallDetection in
        // ServiceSensors.lifecycleScope, and if that scope is null the tick does nothing.
        timerRunFallDetection = AppTimer(5000L, true) {
            ServiceSensors.lifecycleScope?.launch {
                val result = runFallDetection()
                // Increments the tally, treating a missing key as 0, so the first LowIntensity
                // result stores 1.
                fallDetectionStatistics[result] = (fallDetectionStatistics[result] ?: 0) + 1
                appLogger.v(this.getLOG_TAG(), "Fall detection result:$result")

                val strStatsList = mutableListOf<String>()
                for ((k,v) in fallDetectionStatistics) {
                    strStatsList.add("$k:$v")
                }
                // Produces text such as "LowIntensity:12,NoLookAhead:3" for the log, in the map's
                // insertion order.
                val strStats = strStatsList.joinToString(",",  "", "")

                appLogger.v(this.getLOG_TAG(), "Fall detection statistics $strStats")

                // Only a fall accepted by the queue triggers the real-fall email.
                if (result == FallDetectionResult.FallDetected) {
                    emailFallResultsForAnalysis()
                }
            }
        }



        if (appPreferences.isDebugSettingOn()) {
            // The resume branch is reached only when serviceStarted runs again without an
            // intervening serviceStopped, since serviceStopped nulls this timer.
            if (debugFallEmailTimer==null) {
                // send debug email every 8 hours, first one after 30 minutes
                debugFallEmailTimer = AppTimer((30 * 60000L), (8 * 60 * 60 * 1000L), true) {
                    emailFallResultsForAnalysis(false)
                }
            }
            else {
                debugFallEmailTimer!!.resume()
            }
        }
    }



    /**
     * Builds an HTML report of the statistics and sends it by email in the background; a true
     * realFall adds the last intensity and the current time, while false marks the periodic debug
     * report.
     */
    private fun emailFallResultsForAnalysis(realFall:Boolean = true) {
        if (!realFall) {
            // do nothing if debug fall stat email is set to be sent, but no fall data is recorded
            if (fallDetectionStatistics.isEmpty() || (fallDetectionStatistics.all { (_, value) -> value == 0 })) {
                // A debug report with no counts, or only zero counts, is skipped.
                appLogger.v(this.getLOG_TAG(), "Not enough data for debug fall email, skipping")
                return
            }
        }
        appLogger.d(this.getLOG_TAG(), "Sending fall email, realFall=$realFall")
        val contact = "reports@mailbox.example"
        val strEmail = repUserInfo.email
        // The subject embeds the user's email from RepUserInfo and differs between real-fall and
        // statistics reports.
        val strSubject = if (realFall) "Fall detected for '$strEmail'" else "Fall statistics for '$strEmail'"

        val strBodySb = StringBuilder()

        if (realFall) {
            strBodySb.append("<h4>fall detected</h4>")
            strBodySb.append("<br><h6>Intensity:</h6> $fallDetectionLastFallIntensity<br>")
            val nowTime = ZonedDateTime.now()
            val nowStr = AppDateTimeUtils.toMediumDateTimeString(nowTime)
            strBodySb.append("<br><h6>Time:</h6> $nowStr")
        }
        else {
            strBodySb.append("<h4>fall statistics</h4>")
        }
        // Version name, version code and build type come from the patient app's BuildConfig.
        strBodySb.append("<br><h6>Version:</h6> ${com.draratia.peaceofmind.patient.BuildConfig.VERSION_NAME} (${com.draratia.peaceofmind.patient.BuildConfig.VERSION_CODE}), ${com.draratia.peaceofmind.patient.BuildConfig.BUILD_TYPE}<br><br>")
        strBodySb.append("Detection statistics since ${AppDateTimeUtils.toMediumDateTimeString(fallDetectionStatisticsStart)}<br><br>")
        // Each map entry becomes one table row of key and count, so two entries give
        // "<table><tr>row1</tr><tr>row2</tr></table>", and an empty map gives
        // "<table><tr></tr></table>".
        val strStats = fallDetectionStatistics.map {
            "<td><b>${it.key}</b></td><td><b>:</b>&nbsp;${it.value}</td>"
        }.joinToString( "</tr><tr>", "<table><tr>", "</tr></table>")
        strBodySb.append(strStats)
        val strBody = strBodySb.toString()
        appLogger.v(this.getLOG_TAG(), strBody)

        // Launched in the application scope, which serviceStopped does not cancel, with the
        // network call moved onto the IO dispatcher.
        PatientApplication.instance.applicationScope.launch {
            withContext(Dispatchers.IO) {
                appCommunicationHelper.sendGenericEmail(contact, strSubject, strBody)
            }
        }
    }

    // cleanup any instances that need stopping
    override fun serviceStopped() {
        appLogger.d(this.getLOG_TAG(), "Fall message detection stopped")
        // Stops the sensor feed, then the timers; nulling them lets the next serviceStarted create
        // fresh ones.
        motionReader.disableMotionSensing()
        timerRunFallDetection?.stop()
        timerRunFallDetection = null

        debugFallEmailTimer?.stop()
        debugFallEmailTimer = null
    }

    @OptIn(ExperimentalStdlibApi::class)
    internal suspend fun runFallDetection(): FallDetectionResult {
        // Runs the analysis on the Default dispatcher, and the first check that matches returns
        // its result, so the later raw-buffer checks run only after the cheaper vetoes pass.
        return withContext(Dispatchers.Default) {
            appLogger.d(this.getLOG_TAG(), "Checking for falls....")

            //analyze accelerometer data
            //access motion readings from circular buffer
            val linearAccelData = motionReader.getLinearAccelerometerHistory()
            // An early return on an empty history also keeps maxByOrNull from returning null, so
            // the !! below cannot throw.
            if (linearAccelData.isEmpty()) {
                appLogger.d(this.getLOG_TAG(), "Fall detection aborted: no acceleration data!")
                return@withContext FallDetectionResult.NoAccelerationData
            }

            //FIND HIGH PEAKS (possible falls)
            val largestSmplRef = linearAccelData.maxByOrNull{ it.intensity }!!
            // The highest-intensity sample is the candidate impact; below the remote-config
            // threshold nothing else is examined.
            if (largestSmplRef.intensity < pmConfig.getPossibleFallThreshHold()) {

                appLogger.v(this.getLOG_TAG(), "...no possible fall. Intensity: " + largestSmplRef.intensity.toRoundedString()+" from " + pmConfig.getPossibleFallThreshHold())
                return@withContext FallDetectionResult.LowIntensity
            }

            appLogger.i(this.getLOG_TAG(), "...possible fall. Intensity: "+largestSmplRef.intensity.toRoundedString()+" of " +pmConfig.getPossibleFallThreshHold() )

            //driving check:
            if (outdoorManager.checkIfDriving(gpsReader.locationBuffer)) {
                // Driving is judged by OutdoorLocationChange from the GPS location buffer.
                appLogger.d(this.getLOG_TAG(), "...fall detection aborted. User is driving.")
                return@withContext FallDetectionResult.Driving
            }

            //phone screen check:
            if (screenReceiver.isScreenOn) {
                // A screen that is on at check time vetoes the fall.
                appLogger.i(this.getLOG_TAG(), "Fall aborted: the phone screen is on!")
                return@withContext FallDetectionResult.ScreenOn
            }

            //extra screen on check:
            if (Duration.between(screenReceiver.timeScreenWasLastOn, ZonedDateTime.now(Clock.systemDefaultZone())).toMillis() < (SCREEN_ON_DELAY_MIN * 60 * 1000)) {
                // A screen last on 90 seconds ago (90000 ms < 120000 ms) vetoes the fall, while
                // one last on 3 minutes ago lets it continue.
                appLogger.i(this.getLOG_TAG(), "Fall aborted: the phone screen was recently on!")
                return@withContext FallDetectionResult.ScreenRecentlyOn
            }

            //INTENSITY-REQUIRED INACTIVITY AFTER THE LARGE PEAK
            //prepare inactivity check - store index of the largest peak
            val largestSmplRefIndex = linearAccelData.indexOf(largestSmplRef)

            // indexOf finds the first sample equal to the peak. A peak at index 100 gives indxEnd
            // 350, so at least 351 samples are needed; otherwise the result is NoLookAhead and a
            // later timer tick tries again.
            val indxEnd = largestSmplRefIndex + INACTIVITY_SMPL_THRESHOLD
            if (linearAccelData.size < indxEnd + 1) {
                appLogger.i(this.getLOG_TAG(), "...too early to analyze fall. Will retry. size:" + linearAccelData.size + ", largestIndex:" + largestSmplRefIndex + ", threshold: " + INACTIVITY_SMPL_THRESHOLD)
                return@withContext FallDetectionResult.NoLookAhead
            }
            // The window is the newest 250 samples; because the size check above guarantees at
            // least 250 samples after the peak, the window starts after the peak and never
            // contains it.
            val outFindIntensity =
                    linearAccelData.subList(linearAccelData.size - INACTIVITY_SMPL_THRESHOLD, linearAccelData.size)

            // A window whose highest sample is 2.0 vetoes as UserStillActive, while one peaking at
            // 1.8 passes.
            val highActPeaks = outFindIntensity.count{ sample -> sample.intensity >= HIGH_ACTIVITY_THRESHOLD }
            if (highActPeaks >= HIGH_ACTIVITY_COUNT_THRESHOLD) {
                appLogger.i(this.getLOG_TAG(), "Fall detection aborted. $highActPeaks of $HIGH_ACTIVITY_COUNT_THRESHOLD peaks found in batch, implying user is still active.")
                return@withContext FallDetectionResult.UserStillActive
            }

            appLogger.i(this.getLOG_TAG(), "Fall detection found $highActPeaks of $HIGH_ACTIVITY_COUNT_THRESHOLD peaks after the fall, implying user is no longer active.")


            //FINAL DECISION CHECKS

            //not worn check:
            val lastWornStatus = msgProviderWorn.getLastWornStatus()
            // A null last worn status skips both worn checks.
            if (lastWornStatus?.getWornStatus() == DataMessageWorn.WornStatus.NOT_WORN) {
                appLogger.i(this.getLOG_TAG(), "Fall aborted: device registered as not worn, so it was probably just picked up or put down.")
                return@withContext FallDetectionResult.NotWorn
            }

            //worn change check
            if (msgProviderWorn.getLastWornStatus() != null) {
                // A status change 60 seconds ago (< 120) vetoes as RecentWornChange.
                if (msgProviderWorn.getSecondsSinceStatusChange() < WORN_CHANGE_THRESHOLD_SECONDS) {
                    appLogger.i(this.getLOG_TAG(), "Fall aborted: device worn status changed recently and therefore" +
                            "it was likely just picked up or put down.")
                    return@withContext FallDetectionResult.RecentWornChange
                }
            }

            // flat device check due to large peak before
            val rawAccelDataRaw = motionReader.getRawAccelerometerHistory()
            // The linear and raw histories are separate buffers, so the peak is mapped into the
            // raw buffer by nearest timestamp; the result is null only when the raw buffer is
            // empty.
            val indexCorrespondingToLinearSmpl = findCorrespondingSampleInRawSamples(rawAccelDataRaw, largestSmplRef.timestamp)
            appLogger.v(this.getLOG_TAG(),"Index corresponding to $largestSmplRefIndex in linear buffer from accelDataRaw is $indexCorrespondingToLinearSmpl")

            // When no raw sample matches, both flatness-around-peak checks are skipped and
            // analysis continues.
            if (indexCorrespondingToLinearSmpl != null) {

                if (wasDeviceFlatBeforeIndex(rawAccelDataRaw, indexCorrespondingToLinearSmpl)) {
                    appLogger.i(this.getLOG_TAG(), "Fall aborted: device was flat before fall")
                    return@withContext FallDetectionResult.WasFlatBefore
                }

                if (isDeviceFlatAfterIndex(rawAccelDataRaw, indexCorrespondingToLinearSmpl)) {
                    appLogger.i(this.getLOG_TAG(), "Fall aborted: device was flat after fall")
                    return@withContext FallDetectionResult.WasFlatAfter
                }
            }
            else {
                appLogger.w(this.getLOG_TAG(), "Could not find corresponding sample to sample $largestSmplRef in raw samples list ")
            }

            // flat device check due to flatness now
            if (isDeviceFlatNow()) {
                appLogger.i(this.getLOG_TAG(), "Fall aborted: device is flat now.")
                return@withContext FallDetectionResult.FlatNow
            }

            // check to make sure that user is not standing up before sending fall alert
            if (!isUserNotStandingUp()) {
                appLogger.i(this.getLOG_TAG(), "Fall aborted: user does not seem to be on the floor.")
                return@withContext FallDetectionResult.NotOnFloor
            }

            // sentFall is assigned inside the Main context block below, so it cannot be declared
            // with its value.
            @Suppress("JoinDeclarationAndAssignment")
            var sentFall = false

            // Queueing and recording the intensity run on the main dispatcher; the intensity is
            // recorded even when the queue refuses the message.
            withContext(Dispatchers.Main) {
                sentFall = sendFallMessageWithFloodProtection(largestSmplRef.intensity.toFloat())
                fallDetectionLastFallIntensity = largestSmplRef.intensity.toFloat()
            }

            return@withContext if (sentFall) FallDetectionResult.FallDetected else FallDetectionResult.NotSentFlood
        }
    }

    // Searches for index of corresponding sample in accelDataRaw based on timestamp
    private fun findCorrespondingSampleInRawSamples(accelDataRaw: Vector<AccelerometerSample>, timestamp: Long): Int? {
        // We will do a binary search to find the corresponding sample in accelDataRaw based on timestamp

        val size = accelDataRaw.size
        // An empty buffer has no nearest sample.
        if (size == 0) return null

        // binarySearchBy requires the buffer to be sorted ascending by timestamp; a non-negative
        // result is an exact match.
        val index = accelDataRaw.binarySearchBy(timestamp) { it.timestamp }
        if (index >= 0) {
            appLogger.i(this@MsgProviderFall.getLOG_TAG(), "Miracles happen!")
            return index
        }

        // A miss returns -(insertion point) - 1, so -3 decodes to insertion point 2.
        val insertionPoint = -index - 1

        // If the insertion point is at the beginning, index 0 is the closest
        if (insertionPoint == 0) return 0

        // If the insertion point is at the end of the list, the last element is the closest
        if (insertionPoint == size) return insertionPoint - 1

        // Check the sample before and after the insertion point to find the closest one
        val smplBefore = accelDataRaw[insertionPoint - 1]
        // For timestamps 10, 20 and 30 with target 24, the insertion point is 2; 24 is 4 away from
        // 20 and 6 away from 30, so index 1 is returned. On equal distance the later sample wins,
        // because the comparison is strict.
        val smplAfter = accelDataRaw[insertionPoint]

        // Return the index of the sample that is closest in time
        return if (abs(smplBefore.timestamp - timestamp) < abs(smplAfter.timestamp - timestamp)) {
            insertionPoint - 1
        } else {
            insertionPoint
        }

    }

    /**
     * Returns true when the average absolute y acceleration of the five newest raw samples is
     * below 4.0. With fewer than five samples it returns false, which vetoes the fall as
     * NotOnFloor.
     */
    private fun isUserNotStandingUp() : Boolean {
        val rawAccelDataRaw = motionReader.getRawAccelerometerHistory()
        if (rawAccelDataRaw.size < 5) {
            return false
        }

        // check the last 5 samples to see if y values are below acceptable threshold
        val lastFiveSamples = rawAccelDataRaw.subList(rawAccelDataRaw.size-5, rawAccelDataRaw.size).sumOf { abs(it.y.toDouble()) }
        // y values 1, -2, 0.5, 3 and -1 give an absolute sum of 7.5 and an average of 1.5, which
        // is below 4.0; five values near 9.8 average near 9.8 and veto the fall.
        val storyYAverage = abs(lastFiveSamples / 5.0)

        return storyYAverage < 4.0f
    }

    /**
     * Flat now means every one of the 25 newest raw samples carries wasDeviceFlat; with fewer than
     * 25 samples it reports not flat.
     */
    private fun isDeviceFlatNow(): Boolean {  //TODO test
        val rawAccelDataRaw = motionReader.getRawAccelerometerHistory()
        val flatnessBuffSize = 25
        if (rawAccelDataRaw.size < flatnessBuffSize) {
            return false
        }
        val cutBuff = rawAccelDataRaw.subList(rawAccelDataRaw.size - flatnessBuffSize, rawAccelDataRaw.size).filter { it.wasDeviceFlat }
        val deviceFlatAfter = cutBuff.size == flatnessBuffSize
        if (deviceFlatAfter) {
            appLogger.i(this@MsgProviderFall.getLOG_TAG(), "Detected that device was flat AFTER the fall.")
        }
        else {
            appLogger.i(this@MsgProviderFall.getLOG_TAG(), "Detected that device was NOT flat after the fall.")
        }
        return deviceFlatAfter
    }

    /**
     * Checks a 25-sample window starting 20 samples after the peak. For index 100 it reads indices
     * 120 to 144 and needs at least 145 samples, otherwise it returns false.
     */
    private fun isDeviceFlatAfterIndex(accelData: Vector<AccelerometerSample>, index: Int): Boolean { //todo test and verify
        val analysisBuffDelayAfterEffectiveIndex = 20 // if the fall is registered right in the middle of the data piece coming in,
        //the immediate flatness detection will be raw data meant for the fall, so we need to introduce a delay
        //to get the flatness in the call analysis.
        val cutSmpl = index + analysisBuffDelayAfterEffectiveIndex

        //look at flatnessBuffSize samples of data
        val flatnessBuffSize = 25
        if (accelData.size < cutSmpl + flatnessBuffSize) {
            return false
        }
        // The window counts as flat only if all 25 samples are flagged; a single non-flat sample
        // makes it false.
        val cutBuff = accelData.subList(cutSmpl, cutSmpl + flatnessBuffSize).filter { it.wasDeviceFlat }
        val deviceFlatAfter = cutBuff.size == flatnessBuffSize
        if (deviceFlatAfter) {
            appLogger.i(this@MsgProviderFall.getLOG_TAG(), "Detected that device was flat AFTER the fall.")
        }
        else {
            appLogger.i(this@MsgProviderFall.getLOG_TAG(), "Detected that device was NOT flat after the fall.")
        }
        return deviceFlatAfter
    }

    /**
     * Checks the 5 samples that end 25 samples before the peak, so for index 40 it reads indices
     * 10 to 14. Any index below 30 returns false, because the window would start before index 0.
     */
    private fun wasDeviceFlatBeforeIndex(accelData: Vector<AccelerometerSample>, index: Int): Boolean { //todo test and verify
        val analysisBuffDelayBeforeEffectiveIndex = 25 // flatness before detection must be measured before the phone is snagged and
        //and the crazy multipeak motion begins

        if ((index - analysisBuffDelayBeforeEffectiveIndex - 5) < 0) {
            //if we don't have enough data to make judgement, don't count the fall.
            return false
        }

        val cutSmpl = index - analysisBuffDelayBeforeEffectiveIndex

        //look at N seconds worth of data
        val flatnessBuffSize = 5
        val cutBuff = accelData.subList(cutSmpl - flatnessBuffSize, cutSmpl).filter { it.wasDeviceFlat }
        // All five samples must be flagged flat.
        val deviceFlatBefore = cutBuff.size == flatnessBuffSize
        if (deviceFlatBefore) {
            appLogger.i(this@MsgProviderFall.getLOG_TAG(), "Detected that device was flat BEFORE the fall.")
        }
        else {
            appLogger.i(this@MsgProviderFall.getLOG_TAG(), "Detected that device was NOT flat before the fall.")
        }
        return deviceFlatBefore
    }

    // queues a fall message for sending
    // falls are flood protected
    internal fun sendFallMessageWithFloodProtection(fallIntensity: Float): Boolean {
        var ret = false

        // The float intensity is truncated for the message, so 3.7 becomes 3, while the email
        // shows the unrounded float.
        val fallMessage = DataMessageFall(fallIntensity.toInt())
        fallMessage.urgency = Urgency.SendNow

        // Acceptance is decided by attemptAddMessageToQueue; a refusal makes this method return
        // false, which runFallDetection reports as NotSentFlood.
        val isAdded = attemptAddMessageToQueue(fallMessage)

        if (isAdded) {
            appLogger.i(this.getLOG_TAG(), "Bugfender: Fall detected ($fallIntensity) and sent.");
            ret = true;
        }

        return ret;
    }
}
