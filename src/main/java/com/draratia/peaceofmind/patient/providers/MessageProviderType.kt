package com.draratia.peaceofmind.patient.providers

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.firestore.Exclude
import com.google.firebase.ktx.Firebase

import kotlin.reflect.KClass
import kotlin.reflect.full.isSubclassOf

// List of the supported message providers, each mapped to the class that handles it.
enum class MessageProviderType(private val handler: KClass<*>) {
    /**
     * Reverse lookup matches by supertype and needs exactly one hit, so no handler listed here may
     * be a superclass of another listed handler.
     */
    GPSMessageProvider(MsgProviderGps::class),
    ActivityMessageProvider(MsgProviderActivity::class),
    FitnessMessageProvider(MsgProviderFitness::class),
    InactivityMessageProvider(MsgProviderInactivity::class),
    FallMessageProvider(MsgProviderFall::class),
    StressMessageProvider(MsgProviderStress::class),
    SystemInfoMessageProvider(MsgProviderSystemInfo::class),
    SystemStatusMessageProvider(MsgProviderSystemStatus::class),
    WornMessageProvider(MsgProviderWorn::class),
    EnvironmentMessageProvider(MsgProviderEnvironment::class),
    LocationChangeMessageProvider(MsgProviderLocationChange::class),
    SleepMessageProvider(MsgProviderSleep::class),
    NightMotionMessageProvider(MsgProviderNightMotion::class),
    BeaconMessageProvider(MsgProviderBeacon::class),
    BatteryMessageProvider(MsgProviderBattery::class),
    NetworkStatusMessageProvider(MsgProviderNetworkStatus::class),
    WeatherMessageProvider(MsgProviderWeather::class),
    ExtremeWeatherMessageProvider(MsgProviderExtremeWeather::class),
    HeartbeatMessageProvider(MsgProviderHeartbeat::class),
    ServiceLifecycleMessageProvider(MsgProviderServiceLifecycle::class),
    DailySummariesMessageProvider(ProviderDailySummaries::class),
    /**
     * The semicolon ends the constant list and is required because members follow.
     */
    ;

    /**
     * Returns the Kotlin class that handles messages for this provider.
     *
     * Examples:
     * - [GPSMessageProvider] → [MsgProviderGps]::class
     * - [ActivityMessageProvider] → [MsgProviderActivity]::class
     *
     * @Exclude annotation keeps Firestore from serializing this method.
     */
    @Exclude
    fun _getHandlerClass(): KClass<*> {
        // The mapping is set in the enum constructor.
        return handler
    }

    /**
     * The forward lookup casts unchecked; a T that differs from the mapped handler is not caught
     * there and only fails where the class is used.
     */
    companion object {
        /**
         * Reverse-lookup: Find the MessageProviderType that handles a specific provider class.
         *
         * Example:
         * ```
         * val type = MessageProviderType._getMessageProviderTypeByClass(MsgProviderWeather::class)
         * // Returns: MessageProviderType.WeatherMessageProvider
         * ```
         *
         * Implementation: Finds the single entry whose handler class is a supertype of the
         * input parameter. A failed lookup is reported to Crashlytics and rethrown.
         *
         * @param classToLookup The Kotlin class of a MsgProvider (e.g., MsgProviderWeather::class)
         * @return Corresponding MessageProviderType enum value
         * @throws NoSuchElementException if no matching provider type found
         * @throws IllegalArgumentException if multiple providers match
         */
        @Exclude
        fun <T : MsgProviderBase> _getMessageProviderTypeByClass(classToLookup: KClass<T>): MessageProviderType =
            try {
                // isSubclassOf also holds for the class itself, so an exact handler matches, and a
                // subclass of a handler resolves to that handler's entry.
                MessageProviderType.values()
                    .single { classToLookup.isSubclassOf(it.handler) }
            } catch (e: Exception) {
                // Recorded for crash reporting, then rethrown so callers still get
                // NoSuchElementException for an unlisted class or IllegalArgumentException for an
                // ambiguous one.
                Firebase.crashlytics.recordException(e)
                throw e
            }

        /**
         * Forward-lookup: Find the Kotlin class that handles a specific MessageProviderType.
         *
         * Example:
         * ```
         * val weatherClass = MessageProviderType._getClassByMessageProviderType<MsgProviderWeather>(WeatherMessageProvider)
         * // Returns: MsgProviderWeather::class
         * ```
         *
         * Implementation: Finds the single matching entry in the values() array.
         *
         * @param messageProviderType The enum value to look up
         * @return Kotlin class for this provider type
         * @throws NoSuchElementException if enum value not found
         * @throws IllegalArgumentException if multiple matches found
         */
        @Exclude
        fun <T : MsgProviderBase> _getClassByMessageProviderType(messageProviderType: MessageProviderType): KClass<T> =
            MessageProviderType.values()
                .single { it == messageProviderType }
                .handler as KClass<T>
    }
}
