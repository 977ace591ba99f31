/*
 * Queues a DataMessageSystemInfo that describes the app version and the device's Android build,
 * using the inherited attemptAddMessageToQueue. A message goes out once when the service starts
 * and once per refresh request. After that it goes out on every Nth call of
 * onPrepareToSendMessage, where N is worked out again from remote config on each read. The only
 * mutable state is curCount, and only the scheduler callback changes it.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context
import android.os.Build

import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageSystemInfo
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import com.draratia.peaceofmind.sharedlibrary.utils.getVersionInfo
import com.draratia.peaceofmind.sharedlibrary.utils.handleExceptions

class MsgProviderSystemInfo(context: Context,
                            private val appLogger: AppLogger,
                            messageScheduler: PatientMessageScheduler,
                            private val mPrefs: AppPreferences,
                            private val pmRemoteConfig: PMRemoteConfig) : MsgProviderBase(context, messageScheduler)
{
    /**
     * Counts calls to onPrepareToSendMessage since the last periodic send, and is reset to 0 when
     * it reaches sendIntervalsToSkip.
     */
    private var curCount = 0

    /**
     * This is recomputed from remote config and the debug preference on every read, so a change
     * takes effect on the next scheduler call. Each read also writes an info log line.
     */
    private val sendIntervalsToSkip: Int
        get() = numberOfCallsToSkip

    override fun providesMessageType(messageType: MessageType): Boolean
    {
        return messageType == MessageType.SystemInfoMessage
    }

    override fun serviceStarted()
    {
        sendSystemInfoMessage()
    }

    override fun serviceStopped()
    {

    }

    private fun sendSystemInfoMessage()
    {
        var message = makeSystemInfoMessage()

        super.attemptAddMessageToQueue(message as DataMessageBase)
    }

    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String)
    {
        sendSystemInfoMessage()
    }

    override fun getProviderType(): MessageProviderType
    {
        return MessageProviderType.SystemInfoMessageProvider
    }

    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel
    {
        return SubscriptionLevel.membership_free
    }

    override fun cleanProviderData()
    {

    }

    /**
     * Pairs the app's version name and long version code with Build.VERSION and Build fields. The
     * constructor takes these by position, so the argument order must match DataMessageSystemInfo.
     */
    private fun makeSystemInfoMessage(): DataMessageSystemInfo
    {
        var version = getVersionInfo(context)
        var appVersionName = version.versionName
        var appVersionCode = version.longVersionCode

        val baseOs = Build.VERSION.BASE_OS
        val osVersion = Build.VERSION.RELEASE
        val codeName = Build.VERSION.CODENAME
        val incrementalVersion = Build.VERSION.INCREMENTAL

        val model =  Build.MODEL
        val manufacturer =  Build.MANUFACTURER
        val product =  Build.PRODUCT

        return DataMessageSystemInfo(appVersionCode, appVersionName, osVersion, codeName, baseOs, incrementalVersion, manufacturer, model, product)
    }

    override fun onPrepareToSendMessage()
    {
        appLogger.d(LOG_TAG, "onPrepareToSendMessage with count ${curCount}")

        curCount += 1

        // This uses >= rather than == so that, if N shrinks below the current count between calls,
        // the next call still sends instead of counting past N forever. For example, N = 3 sends
        // on the 3rd, 6th and 9th calls.
        if (curCount >= sendIntervalsToSkip)
        {
            curCount = 0

            // The counter is reset before the send is attempted, so the count restarts whether or
            // not the send succeeds.
            handleExceptions("Exception was thrown when sending a system info message")
            {
                appLogger.d(LOG_TAG, "Sending a system info message every ${sendIntervalsToSkip} times")

                sendSystemInfoMessage()
            }
        }
    }

    private val numberOfCallsToSkip: Int
        get()
        {
            // Converts the scheduler interval from milliseconds to whole minutes by integer
            // division, so 300000 ms gives 5.
            val messageIntervalMinutes = pmRemoteConfig.getMessageIntervalMS(mPrefs.isDebugSettingOn) /1000/60

            // how many minutes we want between system info messages
            var minutesBetweenMessages = if (mPrefs.isDebugSettingOn) {
                pmRemoteConfig.getMessageSendIntervalSystemInfoMinutesDebug()
            } else {
                pmRemoteConfig.getMessageSendIntervalSystemInfoMinutes()
            }

            // now, how many calls do we need to do here
            var callsToSkip = minutesBetweenMessages/messageIntervalMinutes

            if (callsToSkip < 1)
            {
                callsToSkip = 1
            }

            appLogger.i(LOG_TAG, "We will be sending system info messages ever ${callsToSkip} times the scheduler runs")

            return callsToSkip
        }

    override fun sentPushNotificationForMessageType(message: DataMessageBase)
    {

    }

    override fun getProviderName(): String
    {
        return "System info message provider"
    }
}
