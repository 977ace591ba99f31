/*
 * Wraps one SharedPreferences instance with typed getters and setters for onboarding flags, the
 * device id, debug switches for message providers and readers, per-day usage counters and the last
 * service lifecycle transition. Every write uses apply, so the new value is in memory at once and
 * reaches disk asynchronously. The per-day counters go through getCount and saveCount, which store
 * the epoch day of each write next to its value. That way a day-of-month key reused in a later
 * month reads as zero. Callers build the counter keys with the companion's PREF_KEY_* functions
 * and pass them in.
 */
package com.draratia.peaceofmind.patient.util

import android.content.Context
import android.content.SharedPreferences
import com.draratia.peaceofmind.patient.BuildConfig
import com.draratia.peaceofmind.patient.providers.MessageProviderType
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageServiceLifecycle
import com.google.firebase.Timestamp
import org.threeten.bp.LocalDate
import java.util.Date

/**
 * The app's own preferences, kept in the SharedPreferences Koin hands out.
 * Some flags are read both as a property and as a function by callers; the property getters carry
 * a JvmName so both forms exist side by side.
 */
class AppPreferences(
    private val context: Context,
    private val sharedPreferences: SharedPreferences
) {

    /**
     * The key strings are what is stored on disk, so renaming one leaves the value saved under the
     * old name unread.
     */
    companion object {
        // Debug setting: switches providers to their debug intervals and thresholds
        const val PREF_KEY_DEBUG_SETTING = "pref_key_debug_setting_on"
        const val PREF_KEY_EULA_ACCEPTED = "pref_key_eula_accepted"
        const val PREF_KEY_BACKGROUND_WARNING_ACCEPTED = "pref_key_background_warning_accepted"
        const val PREF_KEY_SHOW_AFTER_PAIRING_POPUP = "pref_key_show_after_pairing_popup"
        const val PREF_KEY_DEVICE_ID = "pref_key_device_id"
        const val PREF_KEY_DEBUG_GPS_READER_ENABLED = "pref_key_debug_gps_reader_enabled"
        private const val PREF_KEY_LAST_SERVICE_STARTING = "pref_key_last_service_starting"
        private const val PREF_KEY_LAST_SERVICE_LIFECYCLE_TIME = "pref_key_last_service_lifecycle_time"
        /**
         * The key adds MessageProviderType.name to this prefix, so renaming an enum constant
         * resets that provider's saved state to the default false.
         */
        private const val PREF_KEY_PROVIDER_CHECKED_PREFIX = "pref_key_provider_checked_"
        private const val PREF_KEY_READER_CHECKED_PREFIX = "pref_key_reader_checked_"

        // Per-day counters, keyed by the day of the month
        private const val PREF_KEY_SAVED_DAY_SUFFIX = "_saved_day"
        /**
         * Each builder appends the day number, e.g. PREF_KEY_WIFI_MINUTES(5) gives
         * "pref_key_wifi_minutes_5", so each counter has at most 31 keys, reused every month.
         */
        fun PREF_KEY_CURRENT_SCREEN_TRANSITION_KEY(dayOfMonth: Int) = "pref_key_screen_transitions_$dayOfMonth"
        fun PREF_KEY_CURRENT_SCREEN_USE_KEY(dayOfMonth: Int) = "pref_key_screen_use_minutes_$dayOfMonth"
        fun PREF_KEY_NETWORK_TRANSITION_KEY(dayOfMonth: Int) = "pref_key_network_transitions_$dayOfMonth"
        fun PREF_KEY_WIFI_MINUTES(dayOfMonth: Int) = "pref_key_wifi_minutes_$dayOfMonth"
        fun PREF_KEY_CELLULAR_MINUTES_TOTAL(dayOfMonth: Int) = "pref_key_cellular_minutes_$dayOfMonth"
        fun PREF_KEY_LIFECYCLE_TRANSITIONS_TOTAL(dayOfMonth: Int) = "pref_key_lifecycle_transitions_$dayOfMonth"
        fun PREF_KEY_LIFECYCLE_REPORTING(dayOfMonth: Int) = "pref_key_lifecycle_reporting_minutes_$dayOfMonth"
        fun PREF_KEY_LIFECYCLE_NOT_REPORTING(dayOfMonth: Int) = "pref_key_lifecycle_not_reporting_minutes_$dayOfMonth"
        fun PREF_KEY_WORN_TRANSITIONS(dayOfMonth: Int) = "pref_key_worn_transitions_$dayOfMonth"
        fun PREF_KEY_TOTAL_WORN(dayOfMonth: Int) = "pref_key_worn_minutes_$dayOfMonth"
    }

    //region Build type and debug setting
    fun isDebugSettingOn(): Boolean = sharedPreferences.getBoolean(PREF_KEY_DEBUG_SETTING, false)

    /**
     * The property's default getter would be named isDebugSettingOn and clash on the JVM with the
     * function above, so it is renamed.
     */
    val isDebugSettingOn: Boolean
        @JvmName("getDebugSettingOn") get() = isDebugSettingOn()

    /**
     * Decided at build time from BuildConfig.BUILD_TYPE, not from the stored debug setting.
     */
    fun isDebugBuildType(): Boolean = BuildConfig.BUILD_TYPE == "debug"

    val isDebugBuildType: Boolean
        @JvmName("getDebugBuildType") get() = isDebugBuildType()

    fun isReleaseBuildType(): Boolean = BuildConfig.BUILD_TYPE == "release"
    //endregion

    //region Onboarding
    fun isEulaAccepted(): Boolean = sharedPreferences.getBoolean(PREF_KEY_EULA_ACCEPTED, false)

    val isEulaAccepted: Boolean
        @JvmName("getEulaAccepted") get() = isEulaAccepted()

    fun setEulaAccepted(accepted: Boolean) =
        sharedPreferences.edit().putBoolean(PREF_KEY_EULA_ACCEPTED, accepted).apply()

    var backgroundWarningAccepted: Boolean
        get() = sharedPreferences.getBoolean(PREF_KEY_BACKGROUND_WARNING_ACCEPTED, false)
        /**
         * The default setter would be setBackgroundWarningAccepted(boolean), the same JVM
         * signature as the function below, hence the rename; both write the same key.
         */
        @JvmName("putBackgroundWarningAccepted") set(value) = setBackgroundWarningAccepted(value)

    fun setBackgroundWarningAccepted(accepted: Boolean) =
        sharedPreferences.edit().putBoolean(PREF_KEY_BACKGROUND_WARNING_ACCEPTED, accepted).apply()

    /**
     * Defaults to true, so the popup shows until something sets it to false.
     */
    var showAfterPairingPopup: Boolean
        get() = sharedPreferences.getBoolean(PREF_KEY_SHOW_AFTER_PAIRING_POPUP, true)
        set(value) = sharedPreferences.edit().putBoolean(PREF_KEY_SHOW_AFTER_PAIRING_POPUP, value).apply()
    //endregion

    //region Device
    val deviceID: String?
        get() = sharedPreferences.getString(PREF_KEY_DEVICE_ID, null)

    fun saveDeviceID(deviceId: String) =
        sharedPreferences.edit().putString(PREF_KEY_DEVICE_ID, deviceId).apply()

    /**
     * Removes every key in this SharedPreferences, including the device id, EULA acceptance, debug
     * switches and day counters.
     */
    fun clearAllPreferences() = sharedPreferences.edit().clear().apply()
    //endregion

    //region Debug switches for providers and readers (checked = disabled)
    var debugGPSReaderEnabled: Boolean
        get() = sharedPreferences.getBoolean(PREF_KEY_DEBUG_GPS_READER_ENABLED, true)
        set(value) = sharedPreferences.edit().putBoolean(PREF_KEY_DEBUG_GPS_READER_ENABLED, value).apply()

    /**
     * A missing entry reads as false, so each provider counts as unchecked until a state is saved
     * for it.
     */
    fun loadCheckedState(messageProviderType: MessageProviderType): Boolean =
        sharedPreferences.getBoolean(PREF_KEY_PROVIDER_CHECKED_PREFIX + messageProviderType.name, false)

    fun saveCheckedState(messageProviderType: MessageProviderType, checked: Boolean) =
        sharedPreferences.edit().putBoolean(PREF_KEY_PROVIDER_CHECKED_PREFIX + messageProviderType.name, checked).apply()

    /**
     * All entries go into one editor and one apply, so they are written together rather than with
     * one apply per provider.
     */
    fun saveCheckedStates(messageProviderTypes: List<MessageProviderType>, checked: Boolean) {
        val editor = sharedPreferences.edit()
        messageProviderTypes.forEach { editor.putBoolean(PREF_KEY_PROVIDER_CHECKED_PREFIX + it.name, checked) }
        editor.apply()
    }

    fun saveCheckedStateReader(readerName: String, checked: Boolean) =
        sharedPreferences.edit().putBoolean(PREF_KEY_READER_CHECKED_PREFIX + readerName, checked).apply()

    fun loadReadersCheckedState(readerName: String): Boolean =
        sharedPreferences.getBoolean(PREF_KEY_READER_CHECKED_PREFIX + readerName, false)
    //endregion

    //region Per-day counters (keys from the PREF_KEY_* builders above)
    // A day-of-month key comes back every month, so each count keeps the day it was saved on. One
    // saved 28 or more days ago is an earlier month's and reads as 0, so that day starts over.
    private fun getCount(key: String): Int =
        if (LocalDate.now().toEpochDay() - sharedPreferences.getLong(key + PREF_KEY_SAVED_DAY_SUFFIX, 0) < 28) sharedPreferences.getInt(key, 0) else 0

    /**
     * The value and its day go into the same edit, so a count written here never lands on disk
     * without its saved day.
     */
    private fun saveCount(key: String, value: Int) =
        sharedPreferences.edit().putInt(key, value).putLong(key + PREF_KEY_SAVED_DAY_SUFFIX, LocalDate.now().toEpochDay()).apply()

    /**
     * Each of these wrappers calls getCount or saveCount directly, and the key must be the full
     * one from a PREF_KEY_* builder. With getCount, a count saved on epoch day 19000 is returned
     * through day 19027 and reads 0 from day 19028. A key never saved falls back to saved day 0
     * and also reads 0.
     */
    fun getScreenTransitionCount(key: String) = getCount(key)
    fun getScreenUseCount(key: String) = getCount(key)
    fun saveScreenTransitionState(key: String, count: Int) = saveCount(key, count)
    fun saveScreenUsage(key: String, minutes: Int) = saveCount(key, minutes)

    fun getNetworkTransition(key: String) = getCount(key)
    fun getMobileMinutesTotal(key: String) = getCount(key)
    fun getWifiMinutesTotal(key: String) = getCount(key)
    fun saveMobileMinutesTotal(key: String, minutes: Int) = saveCount(key, minutes)
    fun saveWifiMinutesTotal(key: String, minutes: Int) = saveCount(key, minutes)
    fun saveNetworkTransitionCount(key: String, count: Int) = saveCount(key, count)

    fun getLifcycleTransitionCount(key: String) = getCount(key)
    fun getReportedMinutesTotal(key: String) = getCount(key)
    fun getNotReportedMinutesTotal(key: String) = getCount(key)
    fun saveFinalReportingMinutes(key: String, minutes: Int) = saveCount(key, minutes)
    fun saveNotReportingMinutes(key: String, minutes: Int) = saveCount(key, minutes)
    fun saveLifeCycleTransitionCount(key: String, count: Int) = saveCount(key, count)

    fun getTotalWornTransitions(key: String) = getCount(key)
    fun getTotalWornMinutes(key: String) = getCount(key)
    fun saveTotalWornTransitions(key: String, count: Int) = saveCount(key, count)
    fun saveTotalWornMinutes(key: String, minutes: Int) = saveCount(key, minutes)
    //endregion

    //region Last service lifecycle transition, kept for the provider created after a restart
    fun saveLastServiceLifecycle(message: DataMessageServiceLifecycle) = sharedPreferences.edit()
        .putBoolean(PREF_KEY_LAST_SERVICE_STARTING, message.mServiceStarting)
        .putLong(PREF_KEY_LAST_SERVICE_LIFECYCLE_TIME, message.timeGenerated!!.toDate().time).apply()

    /**
     * Returns null until saveLastServiceLifecycle has run once. The check uses the time key
     * because the boolean's default false cannot tell a saved stopping state from nothing saved.
     */
    fun loadLastServiceLifecycle(): DataMessageServiceLifecycle? {
        if (!sharedPreferences.contains(PREF_KEY_LAST_SERVICE_LIFECYCLE_TIME)) return null
        val starting = sharedPreferences.getBoolean(PREF_KEY_LAST_SERVICE_STARTING, false)
        // The second constructor argument is always the inverse of the stored starting flag, since
        // only that one flag is saved.
        return DataMessageServiceLifecycle(starting, !starting).apply {
            // Restored from the stored epoch milliseconds; saving went through
            // Timestamp.toDate().time, so any part of the timestamp finer than a millisecond is
            // lost.
            timeGenerated = Timestamp(Date(sharedPreferences.getLong(PREF_KEY_LAST_SERVICE_LIFECYCLE_TIME, 0)))
        }
    }
    //endregion
}
