/*
 * Builds a fitness data message from Google Fit step history and decides whether it should raise a
 * push notification. A prepare or refresh request first checks that Google Fit is installed. It
 * then launches work on ServiceSensors' lifecycle scope: data is gathered on the default
 * dispatcher, packaged with an importance level and a force-notification flag, and handed to
 * attemptAddMessageToQueue on the main dispatcher. When the message is later handled,
 * sentPushNotificationForMessageType picks a title, body and icon, and sends them only if that
 * flag was set. lastNotificationTime is shared state that gates how often the flag can be set.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.util.GoogleFitHelper
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageFitness
import com.draratia.peaceofmind.sharedlibrary.messages.Importance
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.isGoogleFitInstalled
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.ZonedDateTime

class MsgProviderFitness(context: Context,
                         messageScheduler: PatientMessageScheduler,
                         private val appLogger: AppLogger,
                         private val googleFitHelper: GoogleFitHelper)
  : KoinComponent, MsgProviderBase(context, messageScheduler)
{
  /**
   * Starts at construction time, so flood protection is already active for the first 24 hours
   * after the provider is created; it is moved forward only when a message is flagged to force a
   * notification.
   */
  var lastNotificationTime: ZonedDateTime = ZonedDateTime.now(Clock.systemDefaultZone())
  /**
   * Compared against whole hours, which are truncated: 23 h 59 min counts as 23 and still blocks.
   */
  val FLOOD_NOTIFICATION_PROTECTION_HOURS = 24

  override fun serviceStarted() {
    appLogger.i(LOG_TAG, "FTS: Fitness provider service started.")
  }

  override fun serviceStopped() {
    appLogger.i(LOG_TAG, "FTS: Activity recognition service stopped.")
  }

  override fun providesMessageType(messageType: MessageType): Boolean {
    return messageType == MessageType.FitnessMessage
  }

  override fun onPrepareToSendMessage() {
    prepareAndSentFitnessMessage()
  }

  /**
   * Returns false only when Google Fit is missing; true means the launch was attempted, even when
   * lifecycleScope is null and nothing runs.
   */
  private fun prepareAndSentFitnessMessage(): Boolean {
    if (!isGoogleFitInstalled(context)) {
      appLogger.d(LOG_TAG, "FTS: Not evaluating: Google Fit was not found.")
      return false
    }
    appLogger.d(LOG_TAG, "FTS:  onPrepareToSendMessage")

    // A null scope skips the whole block without any log line.
    ServiceSensors.lifecycleScope?.launch {
      withContext(Dispatchers.Default) {
        // run on the default thread.
        try {
          val fitnessMessage = packageFitnessIntoMessage()

          // add the message to the queue on the main thread only if this isn't canceled.
          if (isActive) {
            withContext(Dispatchers.Main) {
              attemptAddMessageToQueue(fitnessMessage)
            }
          }
        } catch (e: CancellationException) {
          // Cancellation is logged and swallowed here rather than propagated.
          appLogger.i(LOG_TAG, "Fitness message was canceled")
        } catch (e: Exception) {
          appLogger.e(e, LOG_TAG, "Call to sendGet fitness message failed $e")
          Firebase.crashlytics.log("Call to prepareAndSentFitnessMessage failed with $e")
          // Other failures are logged to both loggers and then rethrown into the launching scope.
          throw e
        }
      }
    }
    return true
  }

  override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
    // Similar to onPrepare; refresh this data.
    prepareAndSentFitnessMessage()
  }

  override fun sentPushNotificationForMessageType(message: DataMessageBase) {

    // if there is concern steps are greater/less than before, send a notification.
    var title = ""
    var icon = "ic_chair"
    var body = ""
    // The unchecked cast throws ClassCastException for any message that is not a
    // DataMessageFitness.
    val castMessage = message as DataMessageFitness
    castMessage.ratioTodayStepsToWeeklyAverage?.let {
      // Distance from 1.0 as a percentage: a ratio of 0.3 gives 70 (the shortfall shown in the low
      // title), and a ratio of 3.0 gives 200 (the excess shown in the high body).
      val ratioPercent = ((abs(it-1.0))*100).roundToInt()
      if (it <= MIN_STEP_RATIO_WARNING) {
        title = context.getString(R.string.minimum_ratio_step_title, ratioPercent)
        body = context.getString(R.string.notification_fitness_body_low)
      }
      else if (it >= MAX_STEP_RATIO_WARNING) {
        title = context.getString(R.string.maximum_ratio_step_title)
        body = context.getString(R.string.minimum_ratio_step_body, ratioPercent)
        icon = "ic_walking"
      }
    }

    // Runs after the ratio branch, so a low daily total overrides the title and body chosen there
    // but keeps its icon, e.g. "ic_walking".
    if (castMessage.dailyStepTotal <= MIN_STEP_WARNING) {
      title = context.getString(R.string.daily_steps_total_title, castMessage.dailyStepTotal)
      body = context.getString(R.string.notification_fitness_body_low)
    }

    if (castMessage.forceNotification) {
      appLogger.d(LOG_TAG, "PNTC: prepare sending push notification from $providerName")
      messageScheduler.sendAppropriatePushNotification(
          title,
          body,
          castMessage.messageType,
          icon,
          message.messageId)
    }
  }

  override fun getProviderType(): MessageProviderType =
    MessageProviderType.FitnessMessageProvider

  override fun getProviderName(): String =
    "Fitness message provider"

  override fun getProviderRequiredSubscriptionLevel() =
    SubscriptionLevel.membership_free

  override fun cleanProviderData() {
    // not implemented for this provider.
  }

  /**
   * Uses the final entry of the list as the step total; a null or empty list logs an error and
   * yields 0.
   */
  private fun getLast24HourStepTotal(listDailySteps: List<Int>?): Int {
    return if (listDailySteps == null || listDailySteps.isEmpty()) {
      appLogger.e(LOG_TAG, "FTS: Failed to retrieve 24-hour step history.")
      0
    } else {
      listDailySteps.last()
    }
  }

  private suspend fun packageFitnessIntoMessage() : DataMessageFitness {
    // collect all information from google fit calls in this thread.
    appLogger.d(LOG_TAG, "FTS: Collecting recent fitness data into a Fitness message.")
    // The 30-day list drives both the step total and the ratio; the 7-day list and the hourly
    // history are only copied into the message.
    val historyDailyMonth = googleFitHelper.getActivityHistoryByDay(daysBack = 30, startAtMidnight = false)
    val historyDailyWeek = googleFitHelper.getActivityHistoryByDay(daysBack = 7, startAtMidnight = true)
    val stepCountHourly = googleFitHelper.getStepHistoryByHour(true, 24)
    // A null month history gives a total of 0, which is at most 750 and so marks the message as a
    // Warning below.
    val total24HourStepCount = getLast24HourStepTotal(historyDailyMonth?.stepCountHistory)
    val ratioTodayStepsToMedian = googleFitHelper.getRatioTodayStepsToMedian(historyDailyMonth?.stepCountHistory)

    val msgFitness = DataMessageFitness(total24HourStepCount, ratioTodayStepsToMedian, stepCountHourly, historyDailyWeek?.stepCountHistory ?: listOf())
    val empathyMessageCurTime = ZonedDateTime.now(Clock.systemDefaultZone())

    // set importance level based on today's step total and its ratio to the historical steps.
    if (msgFitness.dailyStepTotal <= MIN_STEP_WARNING) {
      // Importance is raised regardless of flood protection; only forceNotification and
      // lastNotificationTime are gated.
      msgFitness.importance = Importance.Warning
      if (!isNotificationFloodProtectionActive()) {
        msgFitness.forceNotification = true
        lastNotificationTime = empathyMessageCurTime
      }
    }

    if (msgFitness.ratioTodayStepsToWeeklyAverage != null) {
      appLogger.d(LOG_TAG, "FTS: Ratio of today's steps to weekly average: ${msgFitness.ratioTodayStepsToWeeklyAverage}")
      appLogger.d(LOG_TAG, "FTS: Weekly step sum: ${historyDailyMonth?.stepCountHistory?.sum()}")
      // Elvis binds tighter than <, so this reads (sum ?: 0) < 2500 over the 30-day list; a
      // missing history or fewer than 2500 steps in total suppresses any ratio warning.
      if (historyDailyMonth?.stepCountHistory?.sum() ?: 0 < 2500) {
        // not enough steps accumulated to really warrant any sort of warning.
      } else if (msgFitness.ratioTodayStepsToWeeklyAverage!! > 0 &&
          (msgFitness.ratioTodayStepsToWeeklyAverage!! <= MIN_STEP_RATIO_WARNING ||
              msgFitness.ratioTodayStepsToWeeklyAverage!! >= MAX_STEP_RATIO_WARNING)) {
        msgFitness.importance = Importance.Warning
        // If the low-total check already fired during this call, lastNotificationTime was just set
        // to now, so this check finds protection active; forceNotification is already true in that
        // case.
        if (!isNotificationFloodProtectionActive()) {
          msgFitness.forceNotification = true
          lastNotificationTime = empathyMessageCurTime
        }
      }
    }
    return msgFitness
  }

  private fun isNotificationFloodProtectionActive() : Boolean {
    // Measures whole hours from the last forced notification to now in the system default zone;
    // protection stays active while the result is under 24.
    val hoursSinceLastNotification = Duration.between(lastNotificationTime, ZonedDateTime.now(
        Clock.systemDefaultZone())).toHours().toInt()
    return hoursSinceLastNotification < FLOOD_NOTIFICATION_PROTECTION_HOURS
  }

  companion object {
    // Criteria to set warning to true:
    const val MIN_STEP_WARNING = 750  // Number steps needed to not warn
    const val MIN_STEP_RATIO_WARNING = .4f    // less than 40% of the median
    const val MAX_STEP_RATIO_WARNING = 2.5f    // greater than 250% of the median
  }
}
