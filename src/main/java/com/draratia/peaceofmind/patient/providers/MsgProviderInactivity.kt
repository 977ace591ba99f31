/*
 * Checks the user's recent hourly step counts and queues an inactivity message when they have been
 * still for too long during the day. onPrepareToSendMessage calls checkForInactivity. That method
 * runs only between the night hours and only when Google Fit is installed and permitted. It then
 * fetches 48 hours of steps off the main thread and counts trailing idle hours with
 * getHoursOfInactivity. If the thresholds are met, it hands a DataMessageInactivity to
 * attemptAddMessageToQueue on the main dispatcher. sentPushNotificationForMessageType turns such a
 * message into a notification whose title carries hoursSinceLastWalk.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.util.GoogleFitHelper
import com.draratia.peaceofmind.patient.util.PermissionHelper
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageInactivity
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.getLOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.isGoogleFitInstalled
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.threeten.bp.Clock
import org.threeten.bp.ZonedDateTime

class MsgProviderInactivity(context: Context, messageScheduler: PatientMessageScheduler,
                            val appLogger: AppLogger,
                            val googleFitHelper: GoogleFitHelper
): MsgProviderBase(context, messageScheduler), KoinComponent {

    /**
     * Koin resolves this lazily on first read, so a Koin context must already be started when
     * checkForInactivity first reads it.
     */
    private val permissionHelper: PermissionHelper by inject()

    override fun providesMessageType(messageType: MessageType): Boolean {
        return messageType == MessageType.InactivityMessage
    }

    override fun serviceStarted() {
        appLogger.i(getLOG_TAG(this), "Service started.")
    }

    override fun serviceStopped() {
        appLogger.i(getLOG_TAG(this), "Service stopped.")
    }

    /**
     * The cast assumes only messages of the type accepted by providesMessageType arrive here; any
     * other DataMessageBase subtype throws ClassCastException.
     */
    override fun sentPushNotificationForMessageType(message: DataMessageBase) {
        val inactivityMessage = (message as DataMessageInactivity)

        appLogger.d(getLOG_TAG(this), "PNTC: prepare sending push notification from ${this.providerName}")

        messageScheduler.sendAppropriatePushNotification(
            title = context.getString(R.string.inactivity_notification_title, inactivityMessage.hoursSinceLastWalk),
            body = context.getString(R.string.notification_inactivity_body),
            messageType = inactivityMessage.messageType,
            icon = "ic_recline",
            messageId = message.messageId,
            onlyShowLast = true
        )
    }

    override fun getProviderName(): String =
        "Inactivity message provider"

    override fun getProviderType(): MessageProviderType =
        MessageProviderType.InactivityMessageProvider

    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel =
        SubscriptionLevel.membership_free

    /**
     * Thresholds shared by checkForInactivity and getHoursOfInactivity: an hour with fewer than
     * MIN_STEPS_PER_HOUR_ACTIVE steps counts as idle, and HOURS_INACTIVE_ALERT idle hours trigger
     * a message.
     */
    val HOURS_INACTIVE_ALERT = 5        // 5
    val NIGHT_START_HOUR = 21           // 21
    /**
     * The daytime test needs the hour to be above NIGHT_END_HOUR and below NIGHT_START_HOUR, so
     * checks run only for hours 12 through 20.
     */
    val NIGHT_END_HOUR = 11             // 11
    val MIN_STEPS_PER_HOUR_ACTIVE = 30  // 30
    /**
     * Treats the last list entry as the current hour and walks backwards from it. The count starts
     * at -1 so that entry is not counted. For [100, 10, 5, 0] the reversed walk gives 0, 5, 10,
     * which raise the count to 2, and then 100 ends it, returning 2. If no hour reaches the
     * threshold, it returns the full list size instead, so [0, 0, 0, 0] gives 4 and an empty list
     * gives 0.
     */
    fun getHoursOfInactivity(hourlySteps: List<Int>): Int {

        val hourlyStepsRev = hourlySteps.reversed()
        var hoursInactive = -1 // We don't want the current hour counted.

        appLogger.v(getLOG_TAG(this), "Hours of inactivity: $hourlyStepsRev")
        for (hourStepsInt in hourlyStepsRev) {
            val hourSteps = hourStepsInt.toInt()
            if (hourSteps < MIN_STEPS_PER_HOUR_ACTIVE) {
                hoursInactive += 1 // Count inactive hours, most recent first
                appLogger.v(getLOG_TAG(this), "Incrementing inactive to $hoursInactive because $hourSteps is less than threshold.")
            } else { // user has walked at least MIN_STEPS_PER_HOUR_ACTIVE steps - return number of hours
                appLogger.v(getLOG_TAG(this), "Returning: $hoursInactive")
                return hoursInactive
            }

        }
        return hourlySteps.size // User hasn't walked at ALL since recording started - return total recording hours
    }

    override fun onPrepareToSendMessage() {
        appLogger.d(getLOG_TAG(this), "onPrepareToSendMessage")
        checkForInactivity()
    }

    private fun checkForInactivity() {
        // Hours are read in the device's default time zone, so the night window follows local
        // time.
        val localTime = ZonedDateTime.now(Clock.systemDefaultZone())

        // Don't expect person to be moving if they are asleep
        if (localTime.hour < NIGHT_START_HOUR && localTime.hour > NIGHT_END_HOUR) {
            // Check if Google Fit is installed, and we have permission from the user
            if (isGoogleFitInstalled(ctx = context) && permissionHelper.doesAppHaveGoogleFitPermission()) {
                // When the service has no lifecycle scope, the check is skipped without logging
                // anything.
                val lifecycleScope = ServiceSensors.lifecycleScope
                if (lifecycleScope != null) {
                    lifecycleScope.launch {
                        // The Google Fit query and the counting run on the Default dispatcher so
                        // the service's main thread is not blocked.
                        withContext(Dispatchers.Default) {
                            // Get the step history by hour
                            val stepHistoryFirst48HoursRaw =
                                googleFitHelper.getStepHistoryByHour(true, numHours = 48)
                            appLogger.v(
                                getLOG_TAG(this),
                                "Received hourly step history from Google Fit."
                            )

                            val consecutiveHoursInactive =
                                getHoursOfInactivity(stepHistoryFirst48HoursRaw)
                            appLogger.d(
                                getLOG_TAG(this),
                                "google fit history start hour = 3, end hour ${stepHistoryFirst48HoursRaw.size}"
                            )

                            // Don't send an inactivity message if the history (ignoring the first N hours) holds no steps at all.
                            val HOURS_TO_DROP_START = 3
                            // Skips the first three entries of the history and keeps the rest.
                            // With 48 entries it keeps indices 3 to 47; with three or fewer it
                            // keeps nothing.
                            val firstXHoursOfStepHistory =
                                if (stepHistoryFirst48HoursRaw.size > HOURS_TO_DROP_START) {
                                    stepHistoryFirst48HoursRaw.subList(
                                        HOURS_TO_DROP_START,
                                        stepHistoryFirst48HoursRaw.size
                                    )
                                } else {
                                    emptyList()
                                }
                            // A zero sum blocks the message below, as does an empty history. This
                            // covers a user whose trimmed history holds no steps at all, even
                            // though getHoursOfInactivity would report many idle hours.
                            val countOfStepsInGoogleFitHistory = firstXHoursOfStepHistory.sum()

                            // Send inactivity message if we need to
                            if (consecutiveHoursInactive >= HOURS_INACTIVE_ALERT && stepHistoryFirst48HoursRaw.isNotEmpty() && countOfStepsInGoogleFitHistory != 0) {
                                val inactivityMsg =
                                    DataMessageInactivity(hoursSinceLastWalk = consecutiveHoursInactive)
                                // Queueing happens back on the Main dispatcher, after the
                                // background work has finished.
                                withContext(Dispatchers.Main) {
                                    attemptAddMessageToQueue(inactivityMsg)
                                }
                            }
                        }
                    }
                }
            } else {
                appLogger.v(
                    getLOG_TAG(this),
                    "Not running inactivity detection: Google Fit is not available."
                )
            }
        } else {
            appLogger.v(
                getLOG_TAG(this),
                "Not running inactivity detection: this is the user's normal bedtime."
            )
        }
    }

    override fun cleanProviderData() {
    }

    /**
     * Refresh requests from other devices or Firebase ids cause no action in this provider.
     */
    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
    }
}
