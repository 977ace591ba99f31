package com.draratia.peaceofmind.sharedlibrary.messages

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.firestore.Exclude
import com.google.firebase.ktx.Firebase

import kotlin.reflect.KClass

/**
 * Kinds of data messages, each mapped to the class that carries it. The names are stored in
 * Firestore under "_messageType" and read back with valueOf, so renaming a constant changes the
 * wire format.
 *
 * @param handler the DataMessage class of this type
 * @param strategy how the scheduler reduces queued messages of this type
 * @param floodProtectionMinutes minimum minutes between two messages of this type; null for none
 * @param forceFloodProtection true when even SendNow messages of this type are flood protected
 */
enum class MessageType(
    private val handler: KClass<out DataMessageBase>,
    private val strategy: Strategy = Strategy.All,
    private val floodProtectionMinutes: Int? = null,
    private val forceFloodProtection: Boolean = false
) {
    /**
     * Reverse lookup matches by supertype and needs exactly one hit, so no handler listed here may
     * be a superclass of another listed handler.
     */
    ActivityMessage(DataMessageActivity::class),
    BatteryMessage(DataMessageBattery::class, Strategy.LastOnly),
    BeaconMessage(DataMessageBeacon::class),
    EnvironmentMessage(DataMessageEnvironment::class, Strategy.LastOnly),
    ExtremeWeatherMessage(DataMessageExtremeWeather::class),
    // a fall is urgent, but one fall shakes the phone several times: one message per 5 minutes
    FallMessage(DataMessageFall::class, Strategy.All, 5, true),
    FitnessMessage(DataMessageFitness::class),
    GPSMessage(DataMessageGPS::class),
    HeartbeatMessage(DataMessageHeartbeat::class, Strategy.LastOnly),
    InactivityMessage(DataMessageInactivity::class),
    LocationChangeMessage(DataMessageLocationChange::class),
    NetworkStatusMessage(DataMessageNetworkStatus::class),
    // night motion is checked every 30 seconds and sent at once: one message per 30 minutes
    NightMotionMessage(DataMessageNightMotion::class, Strategy.All, 30, true),
    ServiceLifecycleMessage(DataMessageServiceLifecycle::class),
    SleepMessage(DataMessageSleep::class),
    StressMessage(DataMessageStress::class),
    SystemInfoMessage(DataMessageSystemInfo::class, Strategy.LastOnly),
    // the providers of the three types below reduce their own messages (reduceMessages)
    SystemStatusMessage(DataMessageSystemStatus::class, Strategy.Custom),
    WeatherMessage(DataMessageWeather::class, Strategy.Custom),
    WornMessage(DataMessageWorn::class, Strategy.Custom),
    /**
     * The semicolon ends the constant list and is required because members follow.
     */
    ;

    /**
     * Returns the Kotlin class that carries messages of this type.
     *
     * @Exclude annotation keeps Firestore from serializing this method.
     */
    @Exclude
    fun _getHandlerClass(): KClass<out DataMessageBase> {
        return handler
    }

    @Exclude
    fun _getStrategy(): Strategy {
        return strategy
    }

    @Exclude
    fun _getFloodProtectionMinutes(): Int? {
        return floodProtectionMinutes
    }

    @Exclude
    fun _getForceFloodProtection(): Boolean {
        return forceFloodProtection
    }

    companion object {
        /**
         * Reverse-lookup: Find the MessageType carried by a specific message class.
         *
         * Example:
         * ```
         * val type = MessageType._getMessageTypeByClass(DataMessageWeather::class)
         * // Returns: MessageType.WeatherMessage
         * ```
         *
         * Finds the single entry whose handler class is the class itself or a supertype of it. A
         * failed lookup is reported to Crashlytics and rethrown.
         *
         * @throws NoSuchElementException if no matching message type found
         * @throws IllegalArgumentException if multiple message types match
         */
        @Exclude
        fun _getMessageTypeByClass(classToLookup: KClass<out DataMessageBase>): MessageType =
            try {
                MessageType.values()
                    .single { it.handler.java.isAssignableFrom(classToLookup.java) }
            } catch (e: Exception) {
                Firebase.crashlytics.recordException(e)
                throw e
            }
    }
}
