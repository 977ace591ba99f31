package com.draratia.peaceofmind.patient.repositories

import com.draratia.peaceofmind.patient.backend.BackendHelper
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG

/**
 * Push notification tokens of the paired caregivers' devices. BackendHelper watches the devices of
 * the paired caregivers and replaces the list on every change; the push relays read it.
 */
class RepCaregiverDeviceInfo(private val backendHelper: BackendHelper) {

    var tokens: List<FirebasePushNotificationTokenInfo> = emptyList()
        private set

    fun setTokenInfoList(tokenInfoList: List<FirebasePushNotificationTokenInfo>) {
        tokens = tokenInfoList
        backendHelper.appLogger.d(LOG_TAG, "FirestoreToken: ${tokenInfoList.size} caregiver device token(s) stored")
    }

    fun startWatchingBackendChanges() {
        backendHelper.appLogger.d(LOG_TAG, "PMStateFun: RepCaregiverDeviceInfo:startWatchingBackendChanges")
        backendHelper.startWatchDevices()
    }

    fun stopWatchingBackendChanges() {
        backendHelper.appLogger.d(LOG_TAG, "PMStateFun: RepCaregiverDeviceInfo:stopWatchingBackendChanges")
        backendHelper.stopWatchDevices()
    }
}
