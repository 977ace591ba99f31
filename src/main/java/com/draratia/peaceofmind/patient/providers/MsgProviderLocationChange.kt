/*
 * onPrepareToSendMessage is the only trigger. Once the GPS reader holds a fix,
 * checkForLocationChange launches a coroutine on the sensor service's lifecycle scope and runs the
 * backend comparison on the IO dispatcher. For a detected change it builds a
 * DataMessageLocationChange and queues it on the main dispatcher. Only a queued message prompts
 * the extreme weather provider, and only while that provider is started. Start, stop, refresh and
 * clean do nothing beyond logging, and sentPushNotificationForMessageType sends a push for every
 * message it is given, with no condition.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.sensorhw.GPSReader
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.LocationResult
import com.draratia.peaceofmind.patient.util.OutdoorLocationChange
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageLocationChange
import com.draratia.peaceofmind.sharedlibrary.messages.Importance
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.Urgency
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.handleExceptions
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.inject

/**
 * Each time the scheduler prepares to send, checks the recent GPS history on the backend
 * (OutdoorLocationChange) and reports a location change, with the step count when Google Fit has
 * it. A change also asks the extreme weather provider for the alerts of the new place.
 */
class MsgProviderLocationChange(
    context: Context,
    messageScheduler: PatientMessageScheduler,
    private val appLogger: AppLogger,
    private val gpsReader: GPSReader,
    private val appPreferences: AppPreferences,
    private val outdoorLocationChange: OutdoorLocationChange
) : MsgProviderBase(context, messageScheduler) {

    /**
     * Resolved through Koin on first access rather than at construction, so the weather provider
     * need not exist when this one is built.
     */
    private val msgProviderExtremeWeather: MsgProviderExtremeWeather by inject()

    override fun getProviderType(): MessageProviderType = MessageProviderType.LocationChangeMessageProvider

    override fun getProviderName(): String = "Location change message provider"

    /**
     * Needs the silver membership, unlike the battery provider's free level.
     */
    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel = SubscriptionLevel.membership_silver

    override fun providesMessageType(messageType: MessageType): Boolean {
        return messageType == MessageType.LocationChangeMessage
    }

    override fun serviceStarted() {
        appLogger.d(LOG_TAG, "Location change provider started")
    }

    override fun serviceStopped() {
        appLogger.d(LOG_TAG, "Location change provider stopped")
    }

    override fun cleanProviderData() {
    }

    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
        // The GPS provider answers the refresh with the current position
    }

    override fun onPrepareToSendMessage() {
        // Without any fix since the service started there is nothing to compare
        if (gpsReader.isLocationBufferEmpty) {
            appLogger.v(LOG_TAG, "No GPS location yet, not checking for a location change")
            return
        }
        // This only starts the asynchronous check; any message is queued later, not before this
        // method returns.
        checkForLocationChange()
    }

    private fun checkForLocationChange() {
        handleExceptions("Exception was thrown when checking for a location change") {
            // The safe call skips the whole check when the service has no lifecycle scope, so no
            // message is produced then.
            ServiceSensors.lifecycleScope?.launch {
                try {
                    withContext(Dispatchers.IO) {
                        val info = outdoorLocationChange.checkForLocationChange()
                        appLogger.d(LOG_TAG, "Location change check result: ${info.locationResult}")
                        val from = info.originalLocation
                        val to = info.lastKnownLocation
                        // A change with either location missing is dropped, because the message
                        // needs both endpoints; the timestamp used is the new location's time.
                        if (info.locationResult == LocationResult.CHANGE_DETECTED && from != null && to != null) {
                            val message = DataMessageLocationChange(
                                to.time,
                                from.latitude,
                                from.longitude,
                                from.altitude,
                                to.latitude,
                                to.longitude,
                                to.altitude,
                                info.distanceMoved,
                                info.stepCountAvailable,
                                info.stepCount,
                                info.onFoot
                            )
                            message.urgency = Urgency.SendNow
                            // Moving on foot raises the importance to Warning; otherwise the
                            // message keeps its default importance.
                            if (info.onFoot) {
                                message.importance = Importance.Warning
                            }
                            // Queueing and the weather call run on the main dispatcher, not on the
                            // IO thread the check used.
                            withContext(Dispatchers.Main) {
                                if (attemptAddMessageToQueue(message) && msgProviderExtremeWeather.providerStarted) {
                                    // A new place may have other weather alerts
                                    msgProviderExtremeWeather.onLocationChanged()
                                }
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so the coroutine ends normally when the scope is
                    // cancelled, instead of being handled as a failure.
                    throw e
                } catch (e: Exception) {
                    // Other exceptions are rethrown inside handleExceptions, so they get the same
                    // handling as a failure during the launch. The outer call only covers the
                    // launch itself, not the running coroutine.
                    handleExceptions("Exception was thrown when checking for a location change") { throw e }
                }
            }
        }
    }

    override fun sentPushNotificationForMessageType(message: DataMessageBase) {
        // The cast throws ClassCastException for any other message type.
        val locationChangeMessage = message as DataMessageLocationChange
        appLogger.d(LOG_TAG, "PNTC: prepare sending push notification from $providerName")
        // Unlike the battery provider, this sends the push for every message the method receives.
        messageScheduler.sendAppropriatePushNotification(
            context.getString(R.string.notification_locationchange_title),
            context.getString(R.string.notification_locationchange_body),
            locationChangeMessage.messageType,
            "ic_location",
            message.messageId,
            true,
            true
        )
    }
}
