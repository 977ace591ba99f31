/*
 * Forwards pressure and light readings from the environment sensor as environment messages. While
 * the service runs, each sensor callback queues a message at once, and a refresh request reads the
 * current values and queues one too. onPrepareToSendMessage does nothing, so messages come only
 * from those two paths.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.sensorhw.EnvironmentSensor
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageEnvironment
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import kotlin.math.roundToInt

class MsgProviderEnvironment(
        context: Context,
        messageScheduler: PatientMessageScheduler,
        private val appLogger: AppLogger,
        private val environmentSensor: EnvironmentSensor
) : MsgProviderBase(context, messageScheduler) {
    override fun onPrepareToSendMessage() { }

    override fun sentPushNotificationForMessageType(message: DataMessageBase) { }

    /**
     * Registering the callback before enabling detection puts the handler in place before readings
     * are turned on.
     */
    override fun serviceStarted() {
        appLogger.d(LOG_TAG, "PRTEST, service start called")

        // when we get something from the environmentSensor - we receive a callback and send the values
        environmentSensor.registerCallback({pressure, light ->
            appLogger.v(LOG_TAG, "Reported pressure $pressure, lightValue: $light")
            sendEnvironmentMessage(pressure, light)
        })

        environmentSensor.enableDetection()
    }

    override fun serviceStopped() {
        appLogger.d(LOG_TAG, "PRTEST, service stop called")

        // Passing null replaces the callback set in serviceStarted, so readings no longer reach
        // sendEnvironmentMessage.
        environmentSensor.registerCallback(null)
        environmentSensor.disableDetection()
    }

    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
        // refresh environment message
        val (pressure, light) = environmentSensor.getCurrentValues()
        sendEnvironmentMessage(pressure, light)
    }

    override fun cleanProviderData() { }

    override fun getProviderType(): MessageProviderType {
        return MessageProviderType.EnvironmentMessageProvider
    }

    override fun getProviderName(): String {
        return "Environment message provider"
    }

    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel {
        return SubscriptionLevel.membership_free
    }

    override fun providesMessageType(messageType: MessageType): Boolean {
        return messageType == MessageType.EnvironmentMessage
    }

    private fun sendEnvironmentMessage(pressure: Float, lightValue: Float) {

        // A message is skipped only when both values are NaN; a single NaN value is sent as -1.
        if(pressure.isNaN() && lightValue.isNaN()) {
            appLogger.d(LOG_TAG, "No data: not sending environment message")
        } else {
            val lightValueChecked = if(lightValue.isNaN()) -1f else lightValue
            val pressureChecked = if(pressure.isNaN()) -1f else pressure
            // Rounds to one decimal: 1013.27 becomes 10132.7, rounds to 10133 and divides back to
            // 1013.3; a -1 placeholder stays -1.0.
            val pressureLowRes = (pressureChecked * 10).roundToInt() / 10.0
            val lightValueLowRes = (lightValueChecked * 10).roundToInt() / 10.0
            // Light goes first in the constructor, pressure second.
            attemptAddMessageToQueue(DataMessageEnvironment(lightValueLowRes, pressureLowRes))
            appLogger.d(LOG_TAG, "pressure = $pressureLowRes light = $lightValueLowRes")
        }
    }
}
