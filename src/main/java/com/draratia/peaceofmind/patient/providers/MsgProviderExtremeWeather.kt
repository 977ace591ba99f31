/*
 * Fetches extreme-weather data on the IO dispatcher and queues it as a message on the main thread.
 * A fetch happens a random delay after the service starts, right away on a location change, and on
 * every Nth scheduler run, where N comes from remote config. The counter curCount throttles the
 * scheduler path and is cleared by cleanProviderData. When the scheduler later asks for a push
 * notification, alert indices become text, and a notification goes out only if the message was
 * flagged as forced, which happens when it carries alerts.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.weather.ExtremeWeather
import com.draratia.peaceofmind.patient.weather.WeatherInformation
import com.draratia.peaceofmind.sharedlibrary.communication.AppCommunicationHelper
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageExtremeWeather
import com.draratia.peaceofmind.sharedlibrary.messages.Importance
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.AppTimer
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import com.draratia.peaceofmind.sharedlibrary.utils.handleExceptions
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.inject

class MsgProviderExtremeWeather(
    context: Context,
    messageScheduler: PatientMessageScheduler,
    private val appLogger: AppLogger,
    private val weatherInformation: WeatherInformation,
    private val pmRemoteConfig: PMRemoteConfig
) : MsgProviderBase(context, messageScheduler) {
    /**
     * Scheduler runs since the last throttled fetch; it goes back to 0 after each such fetch and
     * in cleanProviderData.
     */
    private var curCount: Int = 0
    private val mPrefs: AppPreferences by inject()
    private val appCommunicationHelper: AppCommunicationHelper by inject()

    override fun getProviderType(): MessageProviderType {
        return MessageProviderType.ExtremeWeatherMessageProvider
    }

    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel {
        return SubscriptionLevel.membership_gold
    }

    override fun providesMessageType(messageType: MessageType): Boolean {
        return messageType == MessageType.ExtremeWeatherMessage
    }

    override fun getProviderName(): String {
        return "Extreme Weather message provider"
    }

    /**
     * Each read recomputes the value from remote config and logs it, so onPrepareToSendMessage
     * does this twice when it fetches.
     */
    private val sendIntervalsToSkip: Int
        get() = numberOfCallsToSkip

    /**
     * Worked example: a 900000 ms message interval is 15 minutes, so a 60-minute extreme-weather
     * interval gives 60 / 15 = 4 runs. Integer division truncates, so 20 / 15 gives 1.
     */
    private val numberOfCallsToSkip: Int
        // based on the messages interval and the extreme weather interval in the RemoteConfig in minutes,
        // compute the number of times you'll have to skip sending a message to ensure it is sent
        // with the desired frequency
        get() {
            // get the number of minutes in a message send interval
            val messageSendInterval = pmRemoteConfig.getMessageIntervalMS(mPrefs.isDebugSettingOn()) / 1000 / 60

            // The message interval must be at least 60000 ms so that this divisor, in whole
            // minutes, is not zero.
            var numberOfServiceCallIntervalsToSkip = (if (mPrefs.isDebugSettingOn()) pmRemoteConfig.getMessageSendIntervalExtremeWeatherMinutesDebug() else pmRemoteConfig.getMessageSendIntervalExtremeWeatherMinutes()) / (messageSendInterval).toInt()
            // An extreme-weather interval shorter than one message interval, such as 10 / 15 = 0,
            // is raised to 1, so a fetch happens on every run.
            if (numberOfServiceCallIntervalsToSkip < 1) numberOfServiceCallIntervalsToSkip = 1
            appLogger.i(LOG_TAG, "We will be sending Extreme weather messages ever $numberOfServiceCallIntervalsToSkip times the scheduler runs")
            return numberOfServiceCallIntervalsToSkip
        }


    /**
     * Restarts the throttle so the next fetch waits a full skip count again.
     */
    override fun cleanProviderData() {
        curCount = 0
    }

    override fun serviceStarted() {
        appLogger.v(LOG_TAG, "ExtremeWeatherProvider in Msg: calling serviceStarted")

        // send the weather message after a random delay of up to 15 seconds
        AppTimer(Random.nextLong(15000L), false) {
            appLogger.d(LOG_TAG, "ExtremeWeatherProvider in Msg: calling sendWeatherMessage for the initial message")
            sendExtremeWeatherMessage()
        }
    }

    override fun serviceStopped() {
        appLogger.v(LOG_TAG, "ExtremeWeatherProvider in Msg: calling serviceStopped")
    }

    /**
     * Skips the throttle and leaves curCount unchanged, so the next scheduled fetch still follows
     * its own count.
     */
    fun onLocationChanged() {
        //make a request immediately
        sendExtremeWeatherMessage()
    }

    private fun sendExtremeWeatherMessage() {
        handleExceptions {
            appLogger.d(LOG_TAG, "ExtremeWeatherProvider in Msg: sendExtremeWeatherMessage")
            // When lifecycleScope is null the safe call skips launch, so no fetch is made and no
            // message is queued.
            ServiceSensors.lifecycleScope?.launch {
                withContext(Dispatchers.IO) {
                    // A null response ends the work with no message queued.
                    val response: ExtremeWeather? = weatherInformation.apiCallExtreme()
                    response?.let {
                        appLogger.d(LOG_TAG, "Alerts :" + it.alerts.getOrNull(0)?.alertFullDescription)
                        //create the message
                        val dataMessage = DataMessageExtremeWeather(
                            it.country!!,
                            it.city!!,
                            it.state!!,
                            it.alerts,
                            it.timeZone!!
                        )
                        //set the notification
                        val alerts = it.alerts
                        // The message is queued even with no alerts; only its flags differ. One or
                        // more alerts makes it an emergency that forces a notification.
                        if (alerts.isNullOrEmpty()) {
                            dataMessage.forceNotification = false
                            dataMessage.importance = Importance.Normal
                        } else {
                            dataMessage.forceNotification = true
                            dataMessage.importance = Importance.Emergency
                        }
                        appLogger.d(LOG_TAG, "DataMessageExtremeWeather is $dataMessage")
                        //send the message
                        withContext(Dispatchers.Main) {
                            // attempt to add the message to the scheduler
                            attemptAddMessageToQueue(dataMessage)
                        }
                    }
                }
            }
        }
    }

    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
        //don't need to do anything here
    }

    override fun onPrepareToSendMessage() {
        appLogger.d(LOG_TAG, "onPrepareToSendMessage with count $curCount")
        // check if we should actually make a call to the API
        if (++curCount >= sendIntervalsToSkip) {
            curCount = 0
            handleExceptions("Exception was thrown when sending a weather message") {
                appLogger.d(LOG_TAG, "Sending a extreme weather message every $sendIntervalsToSkip times")
                sendExtremeWeatherMessage()
            }
        }
    }

    override fun sentPushNotificationForMessageType(message: DataMessageBase) {
        // The cast throws for any other message type, so only messages from this provider may be
        // routed here.
        val extremeWeatherMessage = message as DataMessageExtremeWeather

        // Now send the push notification
        val title = context.getString(R.string.notification_extreme_title)
        // This default body stays only when the alert list is empty.
        var body = context.getString(R.string.notification_extreme_body)
        // create the notification text
        if (extremeWeatherMessage.mAlertList.isNotEmpty()) {
            val things = context.resources.getStringArray(R.array.extreme_weather_descriptions)
            body = ""
            for (alert in extremeWeatherMessage.mAlertList) {
                // alertFullDescription is used as an index into the string array and must be
                // within its bounds. Each entry is followed by ". ", so alerts 2 and 5 give
                // "things[2]. things[5]. ".
                val temp = things[alert.alertFullDescription]
                body += "$temp. "
            }
        }

        // A message with no alerts has forceNotification false, so no push notification is sent
        // for it.
        if (extremeWeatherMessage.forceNotification) {
            appLogger.d(LOG_TAG, "PNTC: prepare sending push notification from ${getProviderName()}")
            // send the notification
            messageScheduler.sendAppropriatePushNotification(
                title,
                body,
                extremeWeatherMessage.messageType,
                "ic_warning",
                message.messageId
            )
        }
    }
}
