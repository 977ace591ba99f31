/*
 * Wraps Firebase Remote Config: the init block applies fetch settings and in-app defaults from an
 * XML resource, and the typed getters read single keys from whatever values are currently active.
 * startRemoteConfigUpdates creates, or later resets, one AppTimer that is given a 62-minute period
 * and remoteConfigUpdateCallback. The callback fetches and activates new values in a coroutine on
 * the IO dispatcher. It posts EVRemoteConfigRefreshed on the EventBus only when new values were
 * activated, so subscribers know to call the getters again. stopRemoteConfigUpdates stops the
 * timer but keeps the instance for the next start.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

import com.draratia.peaceofmind.sharedlibrary.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import org.greenrobot.eventbus.EventBus

class PMRemoteConfig (private val appLogger: AppLogger, private val eventBus: EventBus, isDebug: Boolean) {
    private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    /**
     * Stays null until the first startRemoteConfigUpdates call; after that the same instance is
     * reset rather than replaced.
     */
    private var remoteConfigUpdateTimer = null as AppTimer?
    private val remoteConfigUpdateCallback: () -> Unit = {
        appLogger.i(LOG_TAG, "RemoteConfigUpdate: Updating remote config")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // True only when fetched values were activated; false when the active values
                // already match what was fetched, so no event is posted.
                val updated = fetchAndActivate()
                if (!updated) {
                    appLogger.i(LOG_TAG, "RemoteConfigUpdate: No updates")
                } else {
                    appLogger.i(LOG_TAG, "RemoteConfigUpdate: Remote config successfully fetched")
                    // The event has no payload, so subscribers must re-read the values they need
                    // through the getters.
                    eventBus.post(EVRemoteConfigRefreshed())
                }
            } catch (ex: Exception) {
                // Network errors and fetch timeouts end up here; they are logged, and the getters
                // keep returning the previously active values or the defaults.
                appLogger.e(ex, LOG_TAG, "RemoteConfigUpdate: Exception fetching remote config")
            }
        }
    }

    /**
     * Converts the chosen seconds value to milliseconds, e.g. MessageQueueIntervalSec = 30 gives
     * 30 * 1000 = 30000.
     */
    fun getMessageIntervalMS(isDebug: Boolean): Int {
        return if (isDebug) {
             getMessageQueueIntervalDebugSec() * 1000
        }
        else {
             getMessageQueueIntervalSec() * 1000
        }
    }

    /**
     * Marker event that carries no data; only remoteConfigUpdateCallback posts it, and only after
     * a successful activation.
     */
    class EVRemoteConfigRefreshed

    init {
        // Fetches less than 50 seconds apart are served from the cache, and a fetch is abandoned
        // after 20 seconds.
        val configSettings =
            FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(50)
                .setFetchTimeoutInSeconds(20)
                .build()
        // Neither task is awaited, so a getter called right after construction may run before the
        // defaults are in place.
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
    }

    fun startRemoteConfigUpdates() {
        try {
            if (remoteConfigUpdateTimer == null) {
                // 1000 * 60 * 62 = 3,720,000 ms, which the log below prints as 62 minutes.
                val period = 1000 * 60 * 62L
                appLogger.d(
                    LOG_TAG,
                    "RemoteConfigUpdate timer started with interval ${
                        period / 1000 / 60 } minutes"
                )
                remoteConfigUpdateTimer =
                    AppTimer(0, period,true, remoteConfigUpdateCallback)
            } else if (remoteConfigUpdateTimer?.isRunning != true) {
                appLogger.d(LOG_TAG, "RemoteConfigUpdate timer reset")
                remoteConfigUpdateTimer?.reset()
            } else {
                appLogger.d(LOG_TAG, "RemoteConfigUpdate timer is already running")
                // Returns early so a running timer is not disturbed and no second timer is
                // created.
                return
            }
        } catch (ex: Exception) {
            appLogger.e(ex, LOG_TAG, "Error getting remote config from startRemoteConfigUpdates")
        }
    }

    fun stopRemoteConfigUpdates() {
        appLogger.d(LOG_TAG, "RemoteConfigUpdate timer stopped")
        // Leaves remoteConfigUpdateTimer set, so the next start takes the reset branch.
        remoteConfigUpdateTimer?.stop()
    }

    private suspend fun fetchAndActivate(): Boolean {
        appLogger.d(LOG_TAG, "RemoteConfigUpdate: Calling fetchandactivate")
        // await suspends until the Firebase Task completes and throws if the task fails; the
        // callback's catch block handles that failure.
        return remoteConfig.fetchAndActivate().await()
    }

    fun getMessageSendIntervalSystemInfoMinutes(): Int {
        // getLong returns 0 when the key has neither a fetched nor a default value; toInt keeps
        // only the low 32 bits of the Long.
        val value = remoteConfig.getLong("MessageSendIntervalSystemInfoMinutes").toInt()
        return value
    }

    fun getMessageSendIntervalSystemInfoMinutesDebug(): Int {
        val value = remoteConfig.getLong("MessageSendIntervalSystemInfoMinutesDebug").toInt()
        return value
    }

    fun getMessageSendIntervalWeatherMinutes(): Int {
        val value = remoteConfig.getLong("MessageSendIntervalWeatherMinutes").toInt()
        return value
    }

    fun getMessageSendIntervalWeatherMinutesDebug(): Int {
        val value = remoteConfig.getLong("MessageSendIntervalWeatherMinutesDebug").toInt()
        return value
    }

    fun getMessageSendIntervalExtremeWeatherMinutes(): Int {
        val value = remoteConfig.getLong("MessageSendIntervalExtremeWeatherMinutes").toInt()
        return value
    }

    fun getMessageSendIntervalExtremeWeatherMinutesDebug(): Int {
        val value = remoteConfig.getLong("MessageSendIntervalExtremeWeatherMinutesDebug").toInt()
        return value
    }

    fun getWaitForMessagesToBeGeneratedBeforeSentSeconds(): Int {
        val value = remoteConfig.getLong("WaitForMessagesToBeGeneratedBeforeSentSeconds").toInt()
        return value
    }

    fun getSendBirdMessageQueryCount(): Int {
        val value = remoteConfig.getLong("SendBirdMessageQueryCount").toInt()
        return value
    }

    fun getMessageRefreshWaitIntervalSec(): Int {
        val value = remoteConfig.getLong("MessageRefreshWaitIntervalSec").toInt()
        return value
    }

    fun getBatteryLevelChangeReportThresholdPct(): Int {
        val value = remoteConfig.getLong("BatteryLevelChangeReportThresholdPct").toInt()
        return value
    }

    fun getBatteryLevelChangeReportThresholdOnLowPct(): Int {
        val value = remoteConfig.getLong("BatteryLevelChangeReportThresholdOnLowPct").toInt()
        return value
    }

    fun getPossibleFallThreshHold(): Int {
        val value = remoteConfig.getLong("PossibleFallThreshHold").toInt()
        return value
    }

    fun getBatteryLevelLowValue(): Int {
        val value = remoteConfig.getLong("BatteryLevelLowValue").toInt()
        return value
    }

    /**
     * Returned as a Long with no conversion, unlike most getters here.
     */
    fun getPairButtonDisableTime(): Long {
        val value = remoteConfig.getLong("PairButtonDisableTime")
        return value
    }

    fun getMessageQueueIntervalSec(): Int {
        val newval = remoteConfig.getLong("MessageQueueIntervalSec").toInt()
        return newval
    }

    fun getMessageQueueIntervalDebugSec(): Int {
        val newval = remoteConfig.getLong("MessageQueueIntervalDebugSec").toInt()
        return newval
    }

    fun getPairRequestExpirationMin(): Int {
        val newval =  remoteConfig.getLong("PairRequestExpirationMin").toInt()
        return newval
    }

    fun getCommunicationTextTimeout(): Long {
        // Also kept as a Long.
        val newval =  remoteConfig.getLong("CommunicationTextTimeout")
        return newval
    }

    fun getNumberOfIntervalsToSkipToConsiderNoCommunication(): Int {
        val newval = remoteConfig.getLong("NumberOfIntervalsToSkipToConsiderNoCommunication").toInt()
        return newval
    }

    fun getUpdateVersionForceCaregiver(): Int {
        val newval = remoteConfig.getLong("UpdateVersionForceCaregiver").toInt()
        return newval
    }

    fun getUpdateVersionRecommendCaregiver(): Int {
        val newval = remoteConfig.getLong("UpdateVersionRecommendCaregiver").toInt()
        return newval
    }

    fun getUpdateVersionForcePatient(): Int {
        val newval = remoteConfig.getLong("UpdateVersionForcePatient").toInt()
        return newval
    }

    fun getUpdateVersionRecommendPatient(): Int {
        val newval = remoteConfig.getLong("UpdateVersionRecommendPatient").toInt()
        return newval
    }

    fun getBeaconOffTimeRatio(): Double {
        // getDouble returns 0.0 when the key has no value.
        val newval = remoteConfig.getDouble("BeaconOffTimeRatio")
        return newval
    }

    fun getOptimizationBlackList(): String {
        // Returned as the raw string; any splitting into entries is left to the caller.
        val newval = remoteConfig.getString("OptimizationBlackList")
        return newval
    }

    fun getBatteryOptimizationExcludedList(): String {
        val newval = remoteConfig.getString("BatteryOptimizationExcludedList")
        return newval
    }

    fun getBatteryOptimizationRefusePhones(): String {
        val newval = remoteConfig.getString("BatteryOptimizationRefusePhones")
        return newval
    }

    fun getMaxMessagesInPatientSendQueue(): Int {
        // Read as a Long and narrowed to Int like the other count getters.
        val value = remoteConfig.getLong("MaxMessagesInPatientSendQueue").toInt()
        return value
    }
}
