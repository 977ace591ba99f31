package com.draratia.peaceofmind.sharedlibrary.repository

import com.draratia.peaceofmind.sharedlibrary.messages_from_caregiver.ToPatientMessageSettings
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.ConcurrentHashMap

/**
 * Night settings each caregiver sent, kept per pairing guid. Filled from the caregiver command
 * listener and read from the sensor providers' timers, so the map is concurrent.
 */
open class RepCaregiverSettings : KoinComponent {
    private val appLogger by inject<AppLogger>()

    private val settingsByPairingGuid = ConcurrentHashMap<String, ToPatientMessageSettings>()

    /**
     * A pairing whose caregiver sent no settings yet gets the default night hours.
     */
    fun getCaregiverSettingsByPairingGuid(pairingGuid: String): ToPatientMessageSettings {
        return settingsByPairingGuid[pairingGuid] ?: ToPatientMessageSettings()
    }

    /**
     * A later call for the same pairing replaces the earlier settings.
     */
    fun addCaregiverSettingsByPairingGuid(pairingGuid: String, caregiverFirebaseId: String, settings: ToPatientMessageSettings) {
        appLogger.v(LOG_TAG, "Settings of caregiver $caregiverFirebaseId for pairing $pairingGuid set to $settings")
        settingsByPairingGuid[pairingGuid] = settings
    }

    fun clearCaregiverSettings() {
        appLogger.v(LOG_TAG, "clearCaregiverSettings")
        settingsByPairingGuid.clear()
    }
}
