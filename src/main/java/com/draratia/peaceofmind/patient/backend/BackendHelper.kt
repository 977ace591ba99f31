package com.draratia.peaceofmind.patient.backend

import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.repositories.RepCaregiverDeviceInfo
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.repositories.RepSubscriptionCollectionPatient
import com.draratia.peaceofmind.patient.repositories.SendBirdChatRepository
import com.draratia.peaceofmind.sharedlibrary.repository.RepCaregiverSettings
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BackendHelper : KoinComponent {
    /**
     * Each dependency is resolved from Koin lazily on first access, so constructing BackendHelper
     * performs no lookup.
     */
    private val repUserInfo: RepUserInfo by inject()
    private val repPairingInfo: RepPairingInfo by inject()
    private val repCaregiverDeviceInfo: RepCaregiverDeviceInfo by inject()
    private val repSubscriptionCollectionPatient: RepSubscriptionCollectionPatient by inject()
    private val repCaregiverSettings: RepCaregiverSettings by inject()
    private val sendBirdChatRepository: SendBirdChatRepository by inject()
    private val patientMessageScheduler: PatientMessageScheduler by inject()

    /*
     * Send push notification to caregivers
     * data -- the key/value pairs of the message
     */
    fun sendPushNotificationToCaregivers(data: HashMap<String, Any>) {
        // Fire-and-forget: the call returns at once, the coroutine is tied to no lifecycle, and
        // failures never reach the caller. The map is not copied, so later caller edits may be
        // seen.
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                sendToCaregivers(data)
            }
        }
    }

}
