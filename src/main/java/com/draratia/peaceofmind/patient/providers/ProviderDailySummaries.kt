/*
 * Builds a once-a-day summary of yesterday's device data and hands it to the backend as a single
 * key-value map. serviceStarted, and every DAILY_SUMMARY_INTERVAL-th call of
 * onPrepareToSendMessage, launch YesterdaySummaryCheck on the IO dispatcher; summarizeYesterday
 * fills the map. The map is filled from several sources: backend message history trimmed to
 * yesterday, Google Fit totals, and counters read from sibling providers injected through Koin.
 * The add steps share one map and run in a fixed order, because the final reconciliation step
 * reads keys written by the activity and location steps. The only state kept between runs is the
 * companion counter.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.backend.BackendHelper
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.sensorhw.MotionReader
import com.draratia.peaceofmind.patient.util.GoogleFitHelper
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageActivity
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBattery
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBeacon
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageGPS
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageLocationChange
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageNightMotion
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageSleep
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.UserActivityType
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.getDistanceBetweenPointsMeters
import com.draratia.peaceofmind.sharedlibrary.utils.toTimestamp
import com.draratia.peaceofmind.sharedlibrary.utils.toZonedDateTime
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.threeten.bp.Duration
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZonedDateTime

/**
 * Collaborators passed to the constructor are available at once; the sibling providers below are
 * resolved from Koin lazily on first use.
 */
class ProviderDailySummaries(
    context: Context,
    messageScheduler: PatientMessageScheduler,
    internal val appLogger: AppLogger,
    private val msgProviderActivity: MsgProviderActivity,
    private val motionReader: MotionReader,
    private val googleFitHelper: GoogleFitHelper
) : MsgProviderBase(context, messageScheduler), KoinComponent {
    private val msgProviderStress: MsgProviderStress by inject()
    private val msgProviderWorn: MsgProviderWorn by inject()
    private val msgProviderLocationChange: MsgProviderLocationChange by inject()
    private val msgProviderNetworkStatus: MsgProviderNetworkStatus by inject()
    private val msgProviderServiceLifecycle: MsgProviderServiceLifecycle by inject()
    /**
     * Also used by getYesterdaysMessagesOfType for downloads and logging, and receives the
     * finished map.
     */
    internal val backendHelper: BackendHelper by inject()


    companion object {
        const val MINUTES_PER_DAY = 1440
        const val DAILY_SUMMARY_INTERVAL = 30 //send once in every DAILY_SUMMARY_INTERVAL messages
        // A mutable companion value, so one count is shared by every instance for the life of the
        // process and is not reset by serviceStarted.
        var DAILY_SUMMARY_COUNTER=0
    }
    override fun serviceStarted() {
        //check if might be a good time to create daily summary
        appLogger.i(LOG_TAG,"Daily summary service started. Checking if daily summary already exists.")
        createDailySummaryIfNeeded()
    }

    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
        //Nothing to do as this provider does not send any message
    }

    override fun onPrepareToSendMessage() {
        //only every DAILY_SUMMARY_INTERVAL-th call triggers a summary check
        if (++DAILY_SUMMARY_COUNTER % DAILY_SUMMARY_INTERVAL == 0) {
            createDailySummaryIfNeeded()
        }
    }

    /**
     * Returns immediately; if ServiceSensors.lifecycleScope is null nothing is launched and no
     * check runs.
     */
    private fun createDailySummaryIfNeeded() {
        //let's not block the calling thread
        ServiceSensors.lifecycleScope?.let {ls ->
            ls.launch {
                withContext(Dispatchers.IO) {
                    // YesterdaySummaryCheck is built around this provider and invoked with the IO
                    // coroutine scope as its argument.
                    YesterdaySummaryCheck(this@ProviderDailySummaries)(this)
                }
            }
        }
    }

    internal suspend fun summarizeYesterday() {

        val sb = HashMap<String, Any>()

        addFitnessRelatedData(sb)
        addLocationRelatedData(sb)
        addActivityRelatedData(sb)
        addSleepRelatedData(sb)
        addStressRelatedData(sb)
        addConnectivityData(sb)
        addMiscData(sb)

        // Must stay after addActivityRelatedData and addLocationRelatedData: it casts
        // activityTotalVehicleTimeMinutes, which only the activity step writes, and may overwrite
        // locationMinutesSpentAway from the location step.
        checkForActivitySyncWithLocationChange(sb) //check if we take highest of two

        backendHelper.createYesterdayDailySummaryDocument(sb)
    }

    /**
     * Treats away-from-home time as at least the in-vehicle time; for example vehicle 90 minutes
     * and GPS-based away 60 minutes stores 90, while away 120 is left unchanged.
     */
    private suspend fun checkForActivitySyncWithLocationChange(sb: HashMap<String, Any>) {
        // Downloads GPS history a second time only to learn whether any fixes exist for yesterday.
        val messages  = getYesterdaysMessagesOfType<DataMessageGPS>(MessageType.GPSMessage)
        val vehicleSpentTime = sb["activityTotalVehicleTimeMinutes"] as Int
        if(messages.isEmpty() || sb["locationMinutesSpentAway"] == null) {
            //no GPS messages, let's use value from vehicleSpentTime
            appLogger.d(LOG_TAG,"DSDM: Yesterday GpsMessages are null, minutes spent away should be equal to Vehicle time anyway")
            // The stored value is an Int here, while addLocationRelatedData stores a Long under
            // the same key, so readers of the map may see either type.
            sb["locationMinutesSpentAway"] = vehicleSpentTime
            return
        }
        // Only reached when the key is present, and addLocationRelatedData writes it as the Long
        // second element of estimateTotalMinutesHomeAndAway.
        val locationSpentAway = sb["locationMinutesSpentAway"] as Long
        if(vehicleSpentTime>locationSpentAway) {
            //vehicle time exceeds the time spent away, take the higher value
            sb["locationMinutesSpentAway"] = vehicleSpentTime
        } else {
            appLogger.d(LOG_TAG,"DSDM: do not changing locationMinutesSpentAway, it has no conflictingValues with vehicleSpentTime")
        }
        appLogger.d(LOG_TAG,"DSDM: LocationMinutes spent away = ${sb["locationMinutesSpentAway"]}")
    }

    private fun addStressRelatedData(sb: HashMap<String, Any>) {
        sb["stressScreenTransitionTotal"] = msgProviderStress.getYesterdayScreenTransitionTotalMinutes()
        sb["stressScreenUseTotal"] = msgProviderStress.getYesterdayScreenUseTotalMinutes()
        sb["stressDeviceWornTransitionTotal"] = msgProviderWorn.getYesterdayDeviceTransitionCount()
    }
    private fun addConnectivityData(sb: HashMap<String, Any>) {
        sb["connectivityNumberOfNetworkTransitions"] = msgProviderNetworkStatus.getYesterdayNetworkTransitionTotal()
        sb["connectivityLifecycleTransitionsTotal"] = msgProviderServiceLifecycle.getYesterdayLifecycleTransitionTotal()
    }

    private suspend fun addMiscData(sb: HashMap<String, Any>) {
        //summarize yesterday's device worn minutes
        val deviceWornMinutes = msgProviderWorn.getYesterdayDeviceWornMinutes()
        sb["adherenceDeviceWornMinutes"] = deviceWornMinutes
        // The not-worn figure is the complement of a full day, so 1000 worn minutes gives 440.
        sb["adherenceDeviceNotWornMinutes"] = MINUTES_PER_DAY-deviceWornMinutes
        //get indoor temperature
        val beaconMessages = getYesterdaysMessagesOfType<DataMessageBeacon>(MessageType.BeaconMessage)
        val (hottestTemperature, coldestTemperature) = getHottestAndColdestMeasurements(beaconMessages)
        // Temperature keys are only written when at least one indoor reading exists; otherwise
        // they are absent from the document.
        hottestTemperature?.let { sb["hottestRecordedIndoorTemperature"] = it }
        coldestTemperature?.let { sb["coldestRecordedIndoorTemperature"] = it }
        //determine battery level statistics
        val batteryMessages = getYesterdaysMessagesOfType<DataMessageBattery>(MessageType.BatteryMessage)
        // The ranges overlap: a reading of 60 counts in both the >=20 and >=50 totals, so levels
        // 10, 30 and 60 give 1, 2 and 1.
        val numberLess20 = batteryMessages.count { it.mBatteryLevel < 20 }
        val numberGreaterOrEq20 = batteryMessages.count { it.mBatteryLevel >= 20 }
        val numberGreaterOrEq50 = batteryMessages.count { it.mBatteryLevel >= 50 }
        sb["numBatteryReadingsLessThan20Pct"] = numberLess20
        sb["numBatteryReadingsGreaterOrEq20Pct"] = numberGreaterOrEq20
        sb["numBatteryReadingsGreaterOrEq50Pct"] = numberGreaterOrEq50
        //some info about when this document was generated
        sb["_timeGenerated"] = ZonedDateTime.now().toTimestamp()
        // Hour of day on the device clock, taken separately from the timestamp above.
        sb["_hourGenerated"] = LocalDateTime.now().hour
    }

    /**
     * Returns Pair<Double?,Double?> first-hottest, second-coldest temperature in a list
     * Every beacon message may carry several temperature measurements or none at all
     */
    private fun getHottestAndColdestMeasurements(beaconMessages: List<DataMessageBeacon>): Pair<Double?,Double?> {
        var hottestTemperature:Double? = null
        var coldestTemperature:Double? = null
        // Messages with no temperature list are skipped and the rest are flattened into one
        // sequence, so lists [21.5, 19.0], none and [23.0] yield hottest 23.0 and coldest 19.0; no
        // readings at all gives (null, null).
        beaconMessages.mapNotNull {b->
            b.mInsideTemperature
        }.flatMap {it}.forEach {value ->
            if(hottestTemperature == null || value!! >= hottestTemperature!!) {
                hottestTemperature = value
            }
            if(coldestTemperature== null || value!! <= coldestTemperature!!) {
                coldestTemperature = value
            }
        }
        return Pair(hottestTemperature,coldestTemperature)
    }

    private suspend fun addLocationRelatedData(sb: HashMap<String, Any>) {
        // When the location-change provider's subscription requirement is not met, neither
        // location-change key is written.
        if(msgProviderLocationChange.providerSatisfiesSubscriptionLevel()) {
            val yesterdayLocationChangeMessages =
                getYesterdaysMessagesOfType<DataMessageLocationChange>(MessageType.LocationChangeMessage)
            //Count daily distance moved
            if(yesterdayLocationChangeMessages.isEmpty()) {
                sb["locationChangeTotalDistanceMovedMeters"]=0
                sb["locationChangeNumberOfEpisodes"]=0
            } else {
                // Each message's distance is converted to Int before it is added, so the total is
                // a whole number of meters.
                sb["locationChangeTotalDistanceMovedMeters"] = yesterdayLocationChangeMessages.fold(0)
                { distanceSum, msg ->
                    distanceSum + msg.distanceMoved.toInt()
                }
                sb["locationChangeNumberOfEpisodes"] = yesterdayLocationChangeMessages.size
            }
        }
        val yesterdayGPSMessages = getYesterdaysMessagesOfType<DataMessageGPS>(MessageType.GPSMessage)

        // With no GPS fixes yesterday no GPS-based location key is written, and
        // checkForActivitySyncWithLocationChange then falls back to vehicle time.
        if(yesterdayGPSMessages.isNotEmpty()){
            //Let's try estimate a home coordinate
            val homeGPSCoordinate =  determineHomeGPSCoordinate(yesterdayGPSMessages)
            val (minutesSpentAtHome, minutesSpentAway) = estimateTotalMinutesHomeAndAway(yesterdayGPSMessages)
            sb["locationMinutesSpentAtHome"] = minutesSpentAtHome
            sb["locationMinutesSpentAway"] = minutesSpentAway
            // Home coordinates are written only when enough night-time fixes exist to choose one.
            homeGPSCoordinate?.let {
                sb["locationEstimatedHomeLatitude"] = it.latitude
                sb["locationEstimatedHomeLongitude"] = it.longitude
            }
        }
    }

    /**
     * Returns (0, 0) when there are fewer than 5 fixes or no home can be found; otherwise home
     * minutes are simply 1440 minus away minutes.
     */
    private fun estimateTotalMinutesHomeAndAway(yesterdayGPSMessages: List<DataMessageGPS>): Pair<Long, Long> {
        val homeGPSCoordinate = determineHomeGPSCoordinate(yesterdayGPSMessages)

        if(yesterdayGPSMessages.size<5 || homeGPSCoordinate==null) {
            return Pair(0,0)
        }
        //Let's first count all minutes that GPS messages apart
        var totalAway = 0L
        var previousMsg = yesterdayGPSMessages.first()
        // Walks from the second fix through the last fix.
        // Each step's minutes count as away when the later fix is at least 200 m from
        // home, so a 15-minute gap ending 250 m away adds 15.
        yesterdayGPSMessages.subList(1,yesterdayGPSMessages.size)
            .forEach{ msg ->
                val distanceFromHome = getDistanceBetweenPointsMeters(msg,homeGPSCoordinate)
                //time up to a point that is at least thresDistance meters from home counts as away
                val thresDistance = 200
                // toMinutes truncates, so a 14.9-minute gap adds 14, and the calculation relies on
                // the fixes being in time order.
                val durationBetweenPoints = Duration.between(previousMsg.time.toZonedDateTime(), msg.time.toZonedDateTime()).toMinutes()
                if(distanceFromHome>=thresDistance){
                    totalAway+=durationBetweenPoints
                }
                previousMsg = msg
            }

        // Every minute not attributed to away, including time before the first fix, counts as
        // home.
        val totalhome = (24*60)-totalAway
        return Pair(totalhome,totalAway)
    }

    /**
     * Picks, among fixes taken from hour 1 up to but not including hour 9, the one with the most
     * fixes within 80 m of it; the chosen GPS message itself serves as the home coordinate.
     */
    private fun determineHomeGPSCoordinate(yesterdayGPSMessages: List<DataMessageGPS>): DataMessageGPS? {

        //Let's only take measures into account that are during nighttime
        val msgFiltered = yesterdayGPSMessages.map {
            it.time.toZonedDateTime().hour
        }.mapIndexed {index, hour ->
            if(1<=hour && hour<9) {
                //likely some night hours
                yesterdayGPSMessages[index]
            } else null
        }.filterNotNull()
        // Two or fewer night-time fixes are not enough to pick a cluster, so no home is reported.
        if(msgFiltered.size<=2) {
            return null
        }
        val distanceThres = 80.0

        //Let's target the gpsMessage that have most of gps messages withing some radius
        var maxValue = 0
        var maxValueIndex = msgFiltered.first()
        // Every candidate is scored against all candidates, including itself, so the cost grows
        // with the square of the night-time fix count.
        for (d1 in msgFiltered) {
            var value = 0
            for (d2 in msgFiltered) {
                val distance = getDistanceBetweenPointsMeters(d1,d2)
                if(distance< distanceThres) {
                    value++
                }
            }
            //Now we have value how many coordinates are within distanceThres
            if(value>=maxValue) {
                maxValue = value
                maxValueIndex = d1
            }
        }
        return maxValueIndex
    }

    private suspend fun addSleepRelatedData(sb: HashMap<String, Any>) {
        val sleepMessages = getYesterdaysMessagesOfType<DataMessageSleep>(MessageType.SleepMessage)
        val yesterdaysNightActivityMessages:List<DataMessageNightMotion> = getYesterdaysMessagesOfType(MessageType.NightMotionMessage)

        // Only the first sleep message is used if several fall on yesterday.
        if(sleepMessages.isNotEmpty()) {
            val yesterdaySleep = sleepMessages.first()
            sb["sleepEstimatedWakeTime"] = yesterdaySleep.mEstimatedTimeWake
            sb["sleepEstimatedSleepTime"] = yesterdaySleep.mEstimatedTimeSleep
            sb["sleepEstimatedSleepDuration"] = yesterdaySleep.mSleepTimeHours
            sb["sleepNightActivityByHour"] = yesterdaySleep.mSleepActivityByHour
        }
        // Written even when there are no night motion messages, giving 0.
        sb["sleepNightActivityEpisodes"] = yesterdaysNightActivityMessages.size
    }

    private suspend fun addFitnessRelatedData(sb:HashMap<String, Any>) {
        val (stepsToday, distanceToday) = getYesterdayStepAndDistanceTotal()
        // The history may be null, which is passed on to the ratio calculation as a null step
        // list.
        val activityHistory = googleFitHelper.getActivityHistoryByDay(30,true)
        val ratio = googleFitHelper.getRatioYesterdayStepsToMedian(activityHistory?.stepCountHistory)

        sb["fitnessStepCountTotal"] = stepsToday
        sb["fitnessDistanceTotal"] = distanceToday
        sb["fitnessRatioTodayStepsToLast30Days"]= ratio
        sb["fitnessStepHistoryByHour"] = googleFitHelper.getYesterdayStepHistoryByHour()
    }

    private suspend fun getYesterdayStepAndDistanceTotal(): Pair<Int, Int> {
        val history = googleFitHelper.getActivityHistoryByDay(2,true)
        // Only a distance history of exactly two entries is used, and the first entry of each list
        // is returned; any other shape yields (0, 0).
        if(history?.distanceMetersHistory?.size==2) {
            val stepsToday = history.stepCountHistory.first()
            val distanceToday = history.distanceMetersHistory.first()
            return Pair(stepsToday,distanceToday)
        }
        return Pair(0,0)
    }

    /**
     * Each interval between consecutive activity messages is credited to the earlier message's
     * activity, so the last message of the day adds no time.
     */
    private suspend fun addActivityRelatedData(sb: HashMap<String, Any>) {
        val messages = getYesterdaysMessagesOfType<DataMessageActivity>(MessageType.ActivityMessage)

        val totalActivityMessages = messages.size
        val totalWalkingEpisodes = messages.count { it.detectedActivity == UserActivityType.Walking }
        val totalInVehicleEpisodes = messages.count { it.detectedActivity == UserActivityType.InVehicle }
        val totalIdledEpisodes = messages.count { it.detectedActivity == UserActivityType.Idle }
        val totalRunningEpisodes = messages.count { it.detectedActivity == UserActivityType.Running }

        var totalActivityRunning = 0
        var totalActivityWalking = 0
        var totalActivityVehicle = 0
        var totalActivityOther = 0
        var previousMessage: DataMessageActivity? = null
        messages.forEach {
            previousMessage?.let { pm ->
                val timeBetweenMessagesMinutes =
                    Duration.between(
                        pm.timeGenerated?.toZonedDateTime(),
                        it.timeGenerated?.toZonedDateTime()
                    ).toMinutes().toInt()
                // Idle and any other activity types share the else branch, so loop-measured idle
                // time ends up in the other total.
                when (pm.detectedActivity) {
                    UserActivityType.InVehicle -> totalActivityVehicle += timeBetweenMessagesMinutes
                    UserActivityType.Walking -> totalActivityWalking += timeBetweenMessagesMinutes
                    UserActivityType.Running -> totalActivityRunning += timeBetweenMessagesMinutes
                    else -> {
                        totalActivityOther += timeBetweenMessagesMinutes
                    }
                }
            }
            previousMessage = it
        }
        // Idle time is the day minus running, walking and vehicle time only: vehicle at 08:00,
        // walking at 08:30 and idle at 09:00 give 30, 30 and 1380 idle minutes.
        val totalActivityIdle =
            (MINUTES_PER_DAY - (totalActivityRunning + totalActivityWalking + totalActivityVehicle))

        val totalStepsForReference = getYesterdayStepAndDistanceTotal().first
        // Integer division with the divisor kept at least 1, so 5000 steps with no activity
        // messages gives 5000 rather than a division by zero.
        val averageStepsPerEpisode = totalStepsForReference/Integer.max(1,totalActivityMessages)

        sb["activityTotalEpisodes"] = totalActivityMessages
        sb["activityTotalWalkingEpisodes"] = totalWalkingEpisodes
        sb["activityTotalVehicleEpisodes"] = totalInVehicleEpisodes
        sb["activityTotalIdleEpisodes"] = totalIdledEpisodes
        sb["activityTotalRunningEpisodes"] = totalRunningEpisodes

        sb["activityTotalWalkingTimeMinutes"] = totalActivityWalking
        sb["activityTotalVehicleTimeMinutes"] = totalActivityVehicle
        sb["activityTotalIdleTimeMinutes"] = totalActivityIdle
        sb["activityTotalRunningTimeMinutes"] = totalActivityRunning
        sb["activityTotalOtherTimeMinutes"] = totalActivityOther
        sb["activityAverageStepsPerEpisode"] = averageStepsPerEpisode
    }

    /**
     * Reified so the element type can be passed on to backendHelper.downloadMessages.
     */
    private suspend inline fun <reified T:DataMessageBase> getYesterdaysMessagesOfType(messageType: MessageType): List<T> {

        // The window reaches back past midnight at the start of yesterday: at 14:30 it is
        // 15*60+1440 = 2340 minutes, starting at 23:30 two days earlier.
        val historyLengthInMinutes:Long =(
                ZonedDateTime.now().hour + 1) * 60L +
                MINUTES_PER_DAY

        //when backend retrieval fails we continue with an empty list
        val fetchedMessages = try {
            backendHelper.downloadMessages<T>(
                backendHelper.repPairingInfo,
                messageType,
                historyLengthInMinutes,
                includeFromAllDevices = false
            )
        } catch (e:Exception) {
                backendHelper.appLogger.e(e, backendHelper.LOG_TAG,"RecentMessages: Failed to query message history for type $messageType. ${e.cause}")
                Firebase.crashlytics.recordException(e)
                emptyList()
        }

        backendHelper.appLogger.d(backendHelper.LOG_TAG,"RecentMessages: Got ${fetchedMessages.size} messages of type $messageType from backend ")

        // The download window is wider than yesterday, so the result is trimmed here.
        return filterMessagesDownToYesterday(fetchedMessages)
    }

    /**
     * Matches on day of month only; this is enough because the download window never reaches back
     * to the same day number in an earlier month, and messages without a timeGenerated are
     * dropped.
     */
    private inline fun <T:DataMessageBase> filterMessagesDownToYesterday(messages: List<T>): List<T> {
        val yesterday = ZonedDateTime.now().minusDays(1)
        return messages.filter {
            it.timeGenerated?.toZonedDateTime()?.dayOfMonth == yesterday.dayOfMonth
        }
    }

    override fun getProviderType(): MessageProviderType =
        MessageProviderType.DailySummariesMessageProvider

    /**
     * Returns false for every type, since the summary is written through backendHelper rather than
     * sent as a message.
     */
    override fun providesMessageType(messageType: MessageType): Boolean {
        //Does not provide any
        return false
    }

    override fun sentPushNotificationForMessageType(message: DataMessageBase) {
        //Nothing to do here
    }

    /**
     * The free membership level is required, so the provider runs for every subscription level.
     */
    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel =
        SubscriptionLevel.membership_free
    override fun getProviderName(): String =
        "Daily Summary message provider"

    override fun cleanProviderData() {
        //nothing to do here as this provider does not remember data
    }

    override fun serviceStopped() {
        //Nothing to do when service stopped
    }
}
