/*
 * Every 45 minutes while the service runs, estimates a stress level from recent phone signals and
 * queues it as a stress message. evaluateStress counts three kinds of event from the last 120
 * minutes: activity changes with driving left out, screen transitions from ScreenReceiver, and
 * device-worn events from MsgProviderWorn. It scales each count to a 0–10 score and blends the
 * three into one fused score. A step-based inactivity score from GoogleFitHelper is carried in the
 * message but not blended in. A high fused score makes the message a Warning that forces a push
 * notification, limited by a 180-minute cooldown kept in dateLastWarningStressMessageSent.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context

import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.receivers.ScreenReceiver
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.GoogleFitHelper
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageStress
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageWorn
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.UserActivityType
import com.draratia.peaceofmind.sharedlibrary.messages.Importance
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.AppTimer
import com.draratia.peaceofmind.sharedlibrary.utils.getLOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.toZonedDateTime
import com.google.android.gms.location.ActivityTransitionEvent

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.ZonedDateTime

class MsgProviderStress(context: Context,
                        messageScheduler: PatientMessageScheduler,
                        private val appLogger: AppLogger,
                        private val msgProviderActivity: MsgProviderActivity,
                        private val screenReceiver: ScreenReceiver,
                        private val msgProviderWorn: MsgProviderWorn,
                        private val googleFitHelper: GoogleFitHelper,
                        private val prefs: AppPreferences
) : MsgProviderBase(context, messageScheduler), KoinComponent {

    companion object {
        /**
         * Look-back window in minutes, applied to all three event histories.
         */
        private const val MINUTES_LOOKBACK = 120
        /**
         * A fused score at or above this makes the message a Warning with a forced notification.
         */
        private const val HIGH_STRESS_THRESHOLD = 8
        /**
         * Minimum minutes between two forced stress notifications.
         */
        private const val HIGH_STRESS_COOLDOWN_MINUTES = 180
        /**
         * 45 minutes in milliseconds, passed as both of the first two AppTimer arguments.
         */
        private const val STRESS_TIMER_PERIOD_MS = 45 * 60 * 1000L
    }

    // Timers
    private var timerRunStressDetection: AppTimer? = null

    // Helpers
    internal var dateLastWarningStressMessageSent = ZonedDateTime.now(Clock.systemDefaultZone()).minusHours(3)

    //region BASE CLASS OVERRIDES
    override fun getProviderType(): MessageProviderType { return MessageProviderType.StressMessageProvider }
    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel { return SubscriptionLevel.membership_free }
    override fun providesMessageType(messageType: MessageType): Boolean {
        return when (messageType) {
            MessageType.StressMessage -> true
            else -> false
        }
    }
    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) { }
    override fun onPrepareToSendMessage() { }
    override fun cleanProviderData() { }
    override fun getProviderName(): String { return "Stress message provider" }

    /**
     * The cast assumes only stress messages reach this provider, which providesMessageType
     * enforces. The notification goes out only if forceNotification survived the cooldown check in
     * evaluateStress.
     */
    override fun sentPushNotificationForMessageType(message: DataMessageBase) {
        val smsg = message as DataMessageStress
        val subj = context.getString(R.string.notification_stress_title)
        val body = context.getString(R.string.notification_stress_body)

            if (smsg.forceNotification) {
                appLogger.d(this.getLOG_TAG(),"PNTC: prepare sending push notification from ${getProviderName()}")
                messageScheduler.sendAppropriatePushNotification(subj, body, smsg.messageType, "ic_trending_up", message.messageId)
            }
    }

    /**
     * Sets up the repeating timer that drives evaluateStress. serviceStopped stops it.
     */
    override fun serviceStarted() {
        appLogger.i(this.getLOG_TAG(), "Stress provider service started.")
        timerRunStressDetection = AppTimer(STRESS_TIMER_PERIOD_MS, STRESS_TIMER_PERIOD_MS, true) {
            evaluateStress()
        }
    }

    override fun serviceStopped() {
        appLogger.i(this.getLOG_TAG(), "Stress provider service stopped.")
        // Uses a safe call because the timer is null if serviceStarted never ran.
        timerRunStressDetection?.stop()
    }
    //endregion

    //region HELPERS
    internal fun clampAndRound(number: Float): Int {
        // Clamps to 0–10 and then rounds, e.g. 12.3 gives 10, -1 gives 0, 3.4 gives 3 and 3.5
        // gives 4.
        return number.coerceAtMost(10F).coerceAtLeast(0F).roundToInt()
    }

    /**
     * The preference key is built from the day of month alone, so yesterday's key is the same for
     * every month.
     */
    fun getYesterdayScreenUseTotalMinutes(): Int {
        val date =  ZonedDateTime.now().minusDays(1)
        val prefKey = AppPreferences.PREF_KEY_CURRENT_SCREEN_USE_KEY(date.dayOfMonth)
        val minutesUsed = prefs.getScreenUseCount(prefKey)
        return minutesUsed
    }

    /**
     * Uses the same day-of-month keying as getYesterdayScreenUseTotalMinutes, but reads the screen
     * transition count.
     */
    fun getYesterdayScreenTransitionTotalMinutes(): Int {
        val date =  ZonedDateTime.now().minusDays(1)
        val prefKey = AppPreferences.PREF_KEY_CURRENT_SCREEN_TRANSITION_KEY(date.dayOfMonth)
        val minutesUsed = prefs.getScreenTransitionCount(prefKey)
        return minutesUsed
    }

    /**
     * Maps today's steps as a share of the 30-day median to a score, where fewer steps give a
     * higher score. For example, a ratio of 0.25 falls past 0.2 and matches the 0.3 branch, giving
     * 7. Any ratio above 1.4 matches no branch and leaves 0.
     */
    internal suspend fun getClampedInactivityScore(): Float {
        var score = 0

        val history = googleFitHelper.getActivityHistoryByDay(30, false)
        val ratio = googleFitHelper.getRatioTodayStepsToMedian(history?.stepCountHistory)
        when  {
            ratio <= 0.05 -> score = 10
            ratio <= 0.15 -> score = 9
            ratio <= 0.2 -> score = 8
            ratio <= 0.3 -> score = 7
            ratio <= 0.4 -> score = 6
            ratio <= 0.5 -> score = 5
            ratio <= 0.7 -> score = 4
            ratio <= 0.9 -> score = 3
            ratio <= 1.2 -> score = 2
            ratio <= 1.4 -> score = 1
        }
        return score.toFloat()
    }

    internal fun getRawRestlessScore(): Float {
        // Each distinct non-driving activity run adds 0.85, so 12 runs give 10.2, which
        // clampAndRound later cuts to 10.
        return getActivityHistoryWithoutDriving(MINUTES_LOOKBACK).size * 0.85F
    }

    internal fun getRawAnxiousScore(): Float {
        // Each screen transition in the window adds 0.35, so 29 transitions give 10.15 before
        // clamping.
        return getRecentScreenHistory(MINUTES_LOOKBACK).size * 0.35F
    }

    internal fun getRawFidgetScore(): Float {
        // Each device-worn event in the window adds 0.6.
        return getRecentDeviceWornHistory(MINUTES_LOOKBACK).size * 0.6F
    }
    //endregion

    //region STRESS
    private fun evaluateStress() {
        // If lifecycleScope is null, nothing is launched and this period produces no message.
        ServiceSensors.lifecycleScope?.launch {
            withContext(Dispatchers.Default) {
                val rawRestlessScore = getRawRestlessScore()
                val rawAnxiousScore = getRawAnxiousScore()
                val rawFidgetScore = getRawFidgetScore()

                val clampedRestless = clampAndRound(rawRestlessScore)
                val clampedAnxious = clampAndRound(rawAnxiousScore)
                val clampedFidget = clampAndRound(rawFidgetScore)
                val clampedInactivity = getClampedInactivityScore()

                // Anxious, fidget and restless all go in clamped,
                // and the sum is clamped again. Example: restless 4 runs → 3.4 → 3, anxious 20
                // transitions → 7.0, fidget 5 → 3.0; fused = 7×0.25 + 3×0.25 + 3×0.5 = 4.0 → 4.
                val fusedScore = clampAndRound(clampedAnxious * 0.25f + clampedFidget * 0.25f + clampedRestless * 0.5f)

                // The message carries the fused score, the three clamped sub-scores and the
                // inactivity score, which is unrounded but already within 0–10.
                val stressMessage = DataMessageStress(fusedScore.toFloat(), clampedRestless.toFloat(), clampedAnxious.toFloat(), clampedFidget.toFloat(), clampedInactivity)
                stressMessage.forceNotification = fusedScore >= HIGH_STRESS_THRESHOLD
                stressMessage.importance = if (stressMessage.forceNotification) Importance.Warning else Importance.Normal
                // A warning found during the cooldown keeps Warning importance and is still
                // queued, but its forced notification is cancelled. The field starts three hours
                // before construction, so 180 ≥ 180 lets the first warning through. For example, a
                // warning 120 minutes after the last one is silenced.
                if (stressMessage.forceNotification) {
                    // Give the user a break:
                    val secondsSinceLastStressMessage = Duration.between(dateLastWarningStressMessageSent, ZonedDateTime.now()).toMinutes()
                    if (secondsSinceLastStressMessage >= HIGH_STRESS_COOLDOWN_MINUTES) {
                        dateLastWarningStressMessageSent = ZonedDateTime.now(Clock.systemDefaultZone())
                    } else {
                        stressMessage.forceNotification = false
                    }
                }

                // The message is queued on the main dispatcher after scoring on Default.
                withContext(Dispatchers.Main) {
                    attemptAddMessageToQueue(stressMessage)
                }
            }
        }
    }


    private fun getRecentScreenHistory(minutesBack: Int): List<ScreenReceiver.ScreenTransition> {
        var histories = mutableListOf<ScreenReceiver.ScreenTransition>()
        screenReceiver.screenTransitions.forEach {
            // The check is strictly less than, so an event exactly minutesBack old is left out.
            val minutesSinceAction = Duration.between(it.transitionTime, ZonedDateTime.now()).toMinutes()
            if (minutesSinceAction < minutesBack) {
                histories.add(it)
            }
        }
        return histories
    }

    private fun getRecentDeviceWornHistory(minutesBack: Int): List<DataMessageWorn> {
        var histories = mutableListOf<DataMessageWorn>()
        msgProviderWorn.getDeviceWornStatusQueue().forEach {
            // Ages are measured from each worn message's timeGenerated, converted to
            // ZonedDateTime.
            val minutesSinceAction = Duration.between(it.timeGenerated?.toZonedDateTime(), ZonedDateTime.now()).toMinutes()
            if (minutesSinceAction < minutesBack) {
                histories.add(it)
            }
        }
        return histories
    }

    private fun getActivityHistoryWithoutDriving(minutesBack: Int): List<ActivityTransitionEvent> {
        var histories = mutableListOf<ActivityTransitionEvent>()
        msgProviderActivity.activitiesQueue.forEach {
            val minutesSinceAction = it.secondsElapsed() / 60
            // InVehicle transitions are dropped so that driving does not count as restlessness.
            if (minutesSinceAction < minutesBack && it.getUserActivityType() != UserActivityType.InVehicle) {
                histories.add(it)
            }
        }

        // Keep only the first event of each run of the same activity type
        val reducedHistories = mutableListOf<ActivityTransitionEvent>()
        // Collapses consecutive entries of the same type. For example, Walk, Walk, Still, Walk
        // becomes Walk, Still, Walk, which is 3 runs, giving 2.55 and then 3 after clamping.
        histories.forEach { newActivityTransition ->
            if (reducedHistories.isEmpty()) {
                reducedHistories.add(newActivityTransition)
            } else if (reducedHistories.last().getUserActivityType() != newActivityTransition.getUserActivityType()) {
                reducedHistories.add(newActivityTransition)
            }
        }
        return reducedHistories
    }

    //endregion
}
