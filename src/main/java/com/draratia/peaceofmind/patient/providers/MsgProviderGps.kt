/*
 * Turns GPS fixes into GPS data messages and queues them through the provider base class. On the
 * scheduled path, onPrepareToSendMessage sends the reader's newest buffered sample once, provided
 * it is new and precise enough, and then flags it as processed. A refresh request instead reads
 * the last known fix on an IO thread and queues it on the main thread. Service start and stop
 * switch the reader on and off.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context
import android.location.Location
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.sensorhw.GPSReader
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageGPS
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.toTimeStamp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MsgProviderGps(context: Context,
                     messageScheduler: PatientMessageScheduler,
                     private val appLogger: AppLogger,
                     private val gpsReader: GPSReader)
                     : MsgProviderBase(context, messageScheduler) {


    /**
     * On the scheduled path, fixes whose reported accuracy radius is larger than this are not
     * sent; fixes that report no accuracy at all are still sent.
     */
    private val MINIMUM_GPS_ACCURACY = 200  // in meters

    override fun getProviderType(): MessageProviderType = MessageProviderType.GPSMessageProvider

    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel = SubscriptionLevel.membership_free

    override fun getProviderName(): String = "GPS message provider"

    override fun providesMessageType(messageType: MessageType): Boolean {
        return messageType == MessageType.GPSMessage
    }

    override fun sentPushNotificationForMessageType(message: DataMessageBase) {}

    override fun cleanProviderData() {}

    /**
     * The checks run in order and stop at the first match: an empty buffer, a sample already
     * flagged by sendGpsMessage, or a known accuracy above the limit. For example, 250 m is
     * skipped, while 150 m, exactly 200 m or no accuracy value is queued.
     */
    override fun onPrepareToSendMessage() {
        appLogger.i(LOG_TAG, "Entered onPrepareToSendMessage()")

        if (gpsReader.isLocationBufferEmpty) {
            appLogger.i(LOG_TAG, "GPS Location Buffer empty: nothing to send.")
        }
        else if (gpsReader.mostRecentLocationSample.locationProcessedByGPSProvider) {
            appLogger.i(LOG_TAG, "No new GPS coordinate to process.")
        }
        else if (gpsReader.mostRecentLocationSample.location.hasAccuracy() && gpsReader.mostRecentLocationSample.location.accuracy > MINIMUM_GPS_ACCURACY) {
            // Do nothing.  You don't have enough GPS accuracy.
        }
        else sendGpsMessage(gpsReader.mostRecentLocationSample.location)
    }

    /**
     * The buffer's newest sample is flagged afterwards whatever location was passed in and whether
     * or not the queue accepted the message, so a refresh also stops the scheduled path from
     * resending that sample.
     */
    internal fun sendGpsMessage(location: Location) {
        super.attemptAddMessageToQueue(makeGPSMessage(location))
        gpsReader.mostRecentLocationSample.locationProcessedByGPSProvider = true
        appLogger.i(LOG_TAG, "Finished adding a new location to the send queue.")
    }

    override fun serviceStarted() {
        gpsReader.enableGps()
    }

    /**
     * Does nothing when the service scope is null or the reader returns no last known fix; the
     * accuracy limit is not applied on this path.
     */
    private fun requestLastKnownAndSend() {
        // Read the last known location off the main thread, then queue the message on the main thread.
        val scope = ServiceSensors.lifecycleScope ?: return
        scope.launch {
            withContext(Dispatchers.IO) {
                gpsReader.getLastKnownLocationFromGps()?.let {
                    withContext(Dispatchers.Main) { sendGpsMessage(it) }
                }
            }
        }
    }

    override fun serviceStopped() {
        gpsReader.disableGPS()
    }

    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
        requestLastKnownAndSend()
    }

    /**
     * Missing optional Location fields become null rather than zero, and the float accuracy, speed
     * and bearing are widened to Double for the message.
     */
    private fun makeGPSMessage(latestLocation: Location): DataMessageGPS {
        val altitude = if (latestLocation.hasAltitude()) latestLocation.altitude else null
        val accuracy = if (latestLocation.hasAccuracy()) latestLocation.accuracy.toDouble() else null
        val speed = if (latestLocation.hasSpeed()) latestLocation.speed.toDouble() else null
        val bearing = if (latestLocation.hasBearing()) latestLocation.bearing.toDouble() else null

        return DataMessageGPS(toTimeStamp(latestLocation.time),
                latestLocation.latitude,
                latestLocation.longitude,
                altitude,
                accuracy,
                speed,
                bearing)
    }

}
