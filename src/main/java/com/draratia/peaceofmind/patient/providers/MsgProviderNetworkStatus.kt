/*
 * Turns connectivity changes into network status messages for the caregiver and keeps per-day
 * counters of WiFi minutes, mobile minutes and network transitions in AppPreferences. Once
 * serviceStarted has initialized the helper and registered its callback, each reported state
 * change runs sendNetworkStatusMessage(false), and a caregiver refresh runs it with true. That
 * method builds a message from the helper's last network info, picks its urgency and queues it.
 * Outside refreshes it also passes the message and the previous one to onNetworkStatusChange. The
 * previous message in mLastNetworkStatusMessage is the only state kept between calls, and it
 * decides both urgency and how minutes are moved between totals.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context

import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageNetworkStatus
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.NetworkStatus
import com.draratia.peaceofmind.sharedlibrary.messages.NetworkType
import com.draratia.peaceofmind.sharedlibrary.messages.Urgency
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.NetworkStateHelperShared
import com.draratia.peaceofmind.sharedlibrary.utils.toZonedDateTime

import org.threeten.bp.Duration
import org.threeten.bp.ZonedDateTime

class MsgProviderNetworkStatus(
    context: Context,
    messageScheduler: PatientMessageScheduler,
    private val networkStateHelper: NetworkStateHelperShared,
    private val appLogger: AppLogger,
    private val prefs: AppPreferences
) : MsgProviderBase(context, messageScheduler) {

    /**
     * Latest message built by sendNetworkStatusMessage, from a refresh or not. It is null until
     * the first call and again after cleanProviderData, and in that state the next update credits
     * only the new state's minutes.
     */
    private var mLastNetworkStatusMessage: DataMessageNetworkStatus? = null

    override fun cleanProviderData() {
        mLastNetworkStatusMessage = null
    }

    override fun serviceStarted() {
        appLogger.d(LOG_TAG, "initialize")

        networkStateHelper.initialize()

        // Registered only after initialize. Each callback counts as a real change and goes into
        // the daily statistics, unlike a refresh.
        networkStateHelper.setStateChangeCallback {
            sendNetworkStatusMessage(false) }
    }

    override fun serviceStopped() {

        appLogger.d(LOG_TAG, "NetCrash: cleanup, stopping timer")

        networkStateHelper.cleanup()
    }

    //Override to track a refresh request from the caregiver app
    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
        appLogger.i(LOG_TAG, "NetCrash: Refresh requested calling startStateChangeTimer")
        // Sends the current state with SendNow urgency and leaves the statistics alone; the two
        // caller ids are not used.
        sendNetworkStatusMessage(true)
    }

    ///////////////////////////
    ////  Provider Identity ///
    ///////////////////////////

    override fun getProviderName(): String { return "NetworkStatus message provider" }

    override fun getProviderType(): MessageProviderType {
        return MessageProviderType.NetworkStatusMessageProvider
    }

    override fun providesMessageType(messageType: MessageType): Boolean {
        return when (messageType) {
            MessageType.NetworkStatusMessage -> true
            else -> false
        }
    }

    //If a subscription is required, indicate the subscription level that this message type requires
    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel {
        return SubscriptionLevel.membership_free
    }

    /////////////////////////////////////////////
    ////  Sending Messages to the Care Giver  ///
    /////////////////////////////////////////////

    override fun onPrepareToSendMessage() {
    }

    /**
     * Builds and queues one status message from the helper's cached network info, then stores it
     * as the latest. Example: the previous status was Unavailable, the new info is WiFi, the
     * service is running and this is not a refresh. The status becomes Available, the
     * restored-network rule sets SendNow, and the message goes into the statistics.
     */
    private fun sendNetworkStatusMessage(
            fromRefresh: Boolean) {
        var networkStatus = NetworkStatus.Unavailable
        val networkInfo = networkStateHelper.lastNetworkInfo
        // Read once; while the sensor service is not yet running, the message is handled as a
        // startup message.
        val serviceRunning = ServiceSensors.isRunning.get()

        // Unknown and Unavailable both map to Unavailable, and every other type, such as WiFi or
        // Mobile, counts as Available.
        if (networkInfo.networkType == NetworkType.Unknown ||
                networkInfo.networkType == NetworkType.Unavailable) {
            appLogger.d(LOG_TAG, "Switching network status to Unavailable")
            networkStatus = NetworkStatus.Unavailable
        } else {
            appLogger.d(LOG_TAG, "Switching network status to Available")
            networkStatus = NetworkStatus.Available
        }

        appLogger.v(LOG_TAG, "NetworkState is $networkInfo when serviceRunning is $serviceRunning")

        val newNetworkStatusMessage = DataMessageNetworkStatus(
                networkStatus,
                networkInfo.networkType,
                networkInfo.networkName,
                networkInfo.networkStrength
        )

        // For startup or refresh, always set to urgent
        if (!serviceRunning || fromRefresh) {
            newNetworkStatusMessage.urgency = Urgency.SendNow
        }

        // If the network was just restored, send message right away
        if (mLastNetworkStatusMessage?.mNetworkStatus != NetworkStatus.Available &&
                networkStatus == NetworkStatus.Available) {
            // A null previous message gives a null status, which is not Available, so the first
            // Available message after start or cleanup is also sent right away.
            newNetworkStatusMessage.urgency = Urgency.SendNow
        }

        appLogger.d(LOG_TAG, "Network status message is $newNetworkStatusMessage")

        attemptAddMessageToQueue(newNetworkStatusMessage)

        // Refreshes are not counted in the daily connectivity statistics
        if (!fromRefresh) {
            onNetworkStatusChange(newNetworkStatusMessage, mLastNetworkStatusMessage)
        }
        // Replaced on refreshes too, so the next change measures its interval from the refresh
        // message's time.
        mLastNetworkStatusMessage = newNetworkStatusMessage
    }

    /**
     * Updates today's totals with an up-front credit scheme. Each new WiFi or Mobile state is
     * credited every minute left until midnight. The next change on the same day takes that credit
     * back and adds the real interval instead.
     */
    private fun onNetworkStatusChange(
            currentState: DataMessageNetworkStatus,
            previousState: DataMessageNetworkStatus?
    )
    {
        val networkTransitionKey: String
        val wifiKey: String
        val cellularKey: String

        // Determine if it is a new day, then create keys for today
        val minutesForCurrentInterval: Int
        // New-day branch: with no previous state, or one whose day of month differs, the interval
        // runs from today's midnight to the current message. Example: WiFi yesterday and Mobile at
        // 06:00 today give 360 minutes, and those are credited to WiFi under today's keys.
        if (previousState == null ||
                previousState.timeGenerated!!.toZonedDateTime().dayOfMonth !=
                currentState.timeGenerated!!.toZonedDateTime().dayOfMonth) {
            minutesForCurrentInterval =
                    Duration
                            .between(ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0),
                                    currentState.timeGenerated!!.toZonedDateTime())
                            .toMinutes().toInt()

            // Both branches build keys from the current message's day of month only, so totals
            // always land in today's keys.
            networkTransitionKey =
                    AppPreferences.PREF_KEY_NETWORK_TRANSITION_KEY(currentState.timeGenerated!!.toZonedDateTime().dayOfMonth)
            wifiKey = AppPreferences.PREF_KEY_WIFI_MINUTES(currentState.timeGenerated!!.toZonedDateTime().dayOfMonth)
            cellularKey = AppPreferences.PREF_KEY_CELLULAR_MINUTES_TOTAL(currentState.timeGenerated!!.toZonedDateTime().dayOfMonth)
        }
        else {
            // Same-day branch: the interval is the real time between the two messages, so 07:30 to
            // 09:00 gives 90.
            minutesForCurrentInterval = Duration.between(previousState.timeGenerated!!.toZonedDateTime(),
                    currentState.timeGenerated!!.toZonedDateTime()).toMinutes().toInt()

            networkTransitionKey =
                    AppPreferences.PREF_KEY_NETWORK_TRANSITION_KEY(currentState.timeGenerated!!.toZonedDateTime().dayOfMonth)
            wifiKey = AppPreferences.PREF_KEY_WIFI_MINUTES(currentState.timeGenerated!!.toZonedDateTime().dayOfMonth)
            cellularKey = AppPreferences.PREF_KEY_CELLULAR_MINUTES_TOTAL(currentState.timeGenerated!!.toZonedDateTime().dayOfMonth)
        }

        // Update minutes, store preferences,
        val networkTransitionCount: Int = prefs.getNetworkTransition(networkTransitionKey)
        // Totals start from the values stored under today's keys. The scheme depends on these
        // still holding the previous state's up-front credit.
        var mobileMinutesTotal: Int = prefs.getMobileMinutesTotal(cellularKey)
        var wifiMinutesTotal: Int = prefs.getWifiMinutesTotal(wifiKey)

        appLogger.d(LOG_TAG, "WifiMinutesTotal: $wifiMinutesTotal, MobileMinutesTotal: $mobileMinutesTotal")

        // Fix previous to assign full minutes to previous network type
        val minutesUntilMidnight = Duration
                .between(currentState.timeGenerated!!.toZonedDateTime(),
                        ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0).plusDays(1))
                .toMinutes().toInt()
        // Takes back the up-front credit the previous status got when it was recorded. The actual
        // interval is added back below. Example: WiFi at 07:30 was credited 990; Mobile at 09:00
        // removes 990 from WiFi and adds 90 to WiFi and 900 to Mobile. A state from an earlier day was credited to that day's key.
        if (previousState != null && previousState.timeGenerated!!.toZonedDateTime().dayOfMonth == currentState.timeGenerated!!.toZonedDateTime().dayOfMonth) {
            val previousMinutes = Duration
                    .between(previousState.timeGenerated!!.toZonedDateTime(),
                            ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0).plusDays(1))
                    .toMinutes().toInt()
            // Only WiFi and Mobile were ever credited, so a previous state of another type has
            // nothing taken back.
            if (previousState.mNetworkType == NetworkType.WiFi) {
                wifiMinutesTotal -= previousMinutes
            } else if (previousState.mNetworkType == NetworkType.Mobile) {
                mobileMinutesTotal -= previousMinutes
            }
        }

        // The real interval goes to the type that was active during it. A null previous state adds
        // nothing here.
        if (previousState?.mNetworkType == NetworkType.Mobile) {
            mobileMinutesTotal += minutesForCurrentInterval
        } else if (previousState?.mNetworkType == NetworkType.WiFi) {
            wifiMinutesTotal += minutesForCurrentInterval
        }

        // Example: Mobile at 09:00 adds the 900 minutes up to midnight to the mobile total.
        if (currentState.mNetworkType == NetworkType.Mobile) {
            mobileMinutesTotal += minutesUntilMidnight
        } else if (currentState.mNetworkType == NetworkType.WiFi) {
            wifiMinutesTotal += minutesUntilMidnight
        }

        appLogger.d(LOG_TAG, "Saving connectivity statistics mobileMinutes:$mobileMinutesTotal, wifiMinutes:$wifiMinutesTotal")
        prefs.saveMobileMinutesTotal(cellularKey, mobileMinutesTotal)
        prefs.saveWifiMinutesTotal(wifiKey, wifiMinutesTotal)


        // A transition counts only when the new type is WiFi or Mobile. Moving to Unavailable or
        // Unknown changes the minutes but not the count.
        if (currentState.mNetworkType == NetworkType.Mobile ||
                currentState.mNetworkType == NetworkType.WiFi) {
            appLogger.d(LOG_TAG, "Saving connectivity statistics networkTransitionCount:$networkTransitionCount")
            prefs.saveNetworkTransitionCount(networkTransitionKey, networkTransitionCount + 1)
        }
    }

    /**
     * Reads the count stored under yesterday's day-of-month key, which onNetworkStatusChange
     * writes during that day.
     */
    fun getYesterdayNetworkTransitionTotal(): Int {
        val yesterday = ZonedDateTime.now().minusDays(1)
        val networkTransitionKey: String =
                AppPreferences.PREF_KEY_NETWORK_TRANSITION_KEY(yesterday.dayOfMonth)
        return prefs.getNetworkTransition(networkTransitionKey)
    }

    override fun sentPushNotificationForMessageType(message: DataMessageBase) {
        //We are setup to not use this feature.
    }
}
