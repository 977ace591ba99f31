/*
 * Produces weather data messages for the patient message pipeline. The scheduler calls
 * onPrepareToSendMessage on every tick, and a counter lets only every Nth tick send. N is the
 * remote-config weather send interval divided by the scheduler interval. Each send fetches weather
 * on Dispatchers.IO inside the service's lifecycle scope and builds a DataMessageWeather. It hands
 * the message to the queue on the main thread only when the temperature differs from the last one
 * queued; reduceMessages later drops queued entries that repeat the next one.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.weather.WeatherInformation
import com.draratia.peaceofmind.sharedlibrary.communication.AppCommunicationHelper
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageWeather
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.Urgency
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.handleExceptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.inject

class MsgProviderWeather(context: Context,
           messageScheduler: PatientMessageScheduler,
           private val appLogger: AppLogger,
           private val weatherInformation: WeatherInformation,
           private val pmRemoteConfig: PMRemoteConfig
) : MsgProviderBase(context, messageScheduler) {
    private val mPrefs: AppPreferences by inject()
    private val appCommunicationHelper: AppCommunicationHelper by inject()

    /**
     * Ticks counted since the last periodic send; it is reset to 0 when a send fires and by
     * cleanProviderData.
     */
    private var curCount = 0
    /**
     * Temperature of the last queued message; null means nothing has been queued yet, so the next
     * fetched reading always passes the change check.
     */
    private var lasTemperature: Double? = null
    private fun getSendIntervalsToSkip() = getNumberOfCallsToSkip()
    /**
     * Example: a 300000 ms scheduler interval gives 5 minutes, and a 60 minute send time gives 12,
     * so one tick in 12 sends. When the send time is shorter than the scheduler interval the
     * quotient is below 1 and is raised to 1, so every tick sends.
     */
    private fun getNumberOfCallsToSkip(): Int {
        // get the interval minutes for the scheduler
        val schedulerIntervalMS = pmRemoteConfig.getMessageIntervalMS(mPrefs.isDebugSettingOn())
        val schedulerIntervalMinutes = schedulerIntervalMS / 1000 / 60
        val sendTimeMinutes = if(mPrefs.isDebugSettingOn()) pmRemoteConfig.getMessageSendIntervalWeatherMinutesDebug() else pmRemoteConfig.getMessageSendIntervalWeatherMinutes()
        // work out the required number of times so we only send once on the send time
        var numberOfCallsToSkip = (sendTimeMinutes / schedulerIntervalMinutes)
        if (numberOfCallsToSkip < 1) {
            numberOfCallsToSkip = 1
        }
        appLogger.i(LOG_TAG, "We will be sending weather messages ever $numberOfCallsToSkip times the scheduler runs")
        return numberOfCallsToSkip
    }

    override fun onPrepareToSendMessage() {
        appLogger.d(LOG_TAG, "onPrepareToSendMessage with count $curCount")

        // The counter is incremented before the check, so with N = 12 the twelfth call sends and
        // then restarts the count. The skip count is recomputed from config on each call, so
        // changed remote or debug settings take effect on the next tick.
        curCount++
        if (curCount >= getSendIntervalsToSkip()) {
            curCount = 0
            handleExceptions("Exception was thrown when sending a weather message")
            {
                appLogger.d(LOG_TAG, "Sending a weather message every ${getSendIntervalsToSkip()} times")
                sendWeatherMessage()
            }
        }
    }

    /**
     * After this the counter restarts from zero and the next fetched reading is queued even if its
     * temperature matches the earlier one.
     */
    override fun cleanProviderData() {
        lasTemperature = null
        curCount = 0
    }

    override fun serviceStarted() {
        appLogger.v(LOG_TAG, "WeatherProvider in Msg: calling serviceStarted")
        // Sends at once with Urgency.SendNow, outside the tick counter, but the temperature change
        // check still applies.
        sendWeatherMessage(urgent = true)
    }

    override fun serviceStopped() {
        appLogger.v(LOG_TAG, "WeatherProvider in Msg: calling serviceStopped")
    }

    override fun getProviderType(): MessageProviderType {
        return MessageProviderType.WeatherMessageProvider
    }

    override fun getProviderName(): String {
        return "Weather message provider"
    }

    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel {
        return SubscriptionLevel.membership_free
    }

    override fun providesMessageType(messageType: MessageType): Boolean {
        return messageType == MessageType.WeatherMessage
    }

    private fun sendWeatherMessage(fromFirebaseId: String = "", fromDeviceId: String = "", urgent: Boolean = false) = handleExceptions {
        appLogger.v(LOG_TAG, "WeatherProvider in Msg: sendWeatherMessage")
        // launch is reached only through a safe call, so the expression is null when
        // lifecycleScope is null; in that case no fetch happens and the warning below is logged.
        if(ServiceSensors.lifecycleScope?.launch {
            withContext(Dispatchers.IO){
                val weather = weatherInformation.apiCall()

                if(weather != null) {
                    // The non-null assertions throw if the fetched weather lacks any of these
                    // fields.
                    val msgWeather = DataMessageWeather(
                        weather.temperature!!,
                        weather.windSpeed!!,
                        weather.humidity!!,
                        weather.pressure!!,
                        weather.country!!,
                        weather.city!!,
                        weather.state!!,
                        weather.iconName!!,
                        weather.iconLink!!,
                        weather.description!!
                    )
                    // The message is addressed to the caller's device and Firebase ids; urgent
                    // decides whether it is sent now or with normal priority.
                    with(msgWeather.toDeviceIdsTarget) { add(fromDeviceId) }
                    msgWeather.toFirebaseIdTarget = fromFirebaseId
                    msgWeather.urgency = if(urgent) Urgency.SendNow else Urgency.Normal
                    appLogger.d(LOG_TAG, "DataMessageWeather is $msgWeather")
                    // Only a temperature change counts as new data; a change in wind, humidity or
                    // description alone does not queue a message.
                    if (lasTemperature != weather.temperature!!.toDouble()) {
                        // Queuing is switched to the main thread, while lasTemperature is recorded
                        // back on the IO context after the queue call returns.
                        withContext(Dispatchers.Main){
                            super.attemptAddMessageToQueue(msgWeather)
                        }
                        lasTemperature = weather.temperature!!.toDouble()

                        appLogger.d(LOG_TAG, "Sending Weather message")
                    } else {
                        appLogger.d(LOG_TAG,
                            "Do not sending Weather message, the Data has not been changed!!! last temp = $lasTemperature, new temp = ${weather.temperature!!.toDouble()}")
                    }
                } else {
                    // A null fetch result ends the coroutine without queuing or logging.
                    return@withContext
                }
            }

        } == null) {
            appLogger.w(LOG_TAG, "Trying to send weather message when service is not up")
        }
    }

    override fun <T : DataMessageBase> reduceMessages(messagesList: List<T>): List<T> {
        val newList = mutableListOf<T>()
        // Each entry is compared with the one after it, and every element is cast to
        // DataMessageWeather.
        messagesList.forEachIndexed { index: Int, t: T ->
            val nexWeather = when(index < messagesList.lastIndex) {
                true -> {
                    messagesList[index+1] as DataMessageWeather
                }
                else -> {  null }
            }
            val curWeather = t as DataMessageWeather
            // An entry is dropped when the next one has the same outdoor temperature and city, so
            // in a run of duplicates only the last survives. Example: [20 in X, 20 in X, 21 in X]
            // keeps the second and third. The final entry is always kept, and an empty list gives
            // an empty list.
            if((nexWeather != null) && (curWeather.mOutdoorTemperature == nexWeather.mOutdoorTemperature) && (curWeather.mCity == nexWeather.mCity)) {
                // skip this one, it does not have new info
            } else {
                newList.add(t)
            }
        }

        return newList
    }

    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
        // NO IMPLEMENTATION NEEDED
    }

    override fun sentPushNotificationForMessageType(message: DataMessageBase) {
        // NO IMPLEMENTATION NEEDED
    }
}
