/*
 * Holds the caregiver pairing requests as an observable list and lets callers start or stop a
 * backend watch for them. The list lives in one MutableLiveData. Readers observe
 * pairingRequestLiveData or read pairingRequestList. Writers replace the list through the setter
 * or clear, or remove one entry in place.
 */
package com.draratia.peaceofmind.sharedlibrary.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.draratia.peaceofmind.sharedlibrary.communication.IBackendWatches
import com.draratia.peaceofmind.sharedlibrary.communication.PairingRequestFromCaregiver
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

open class RepPairingRequestInfo : KoinComponent {
    private val appLogger by inject<AppLogger>()
    private val backendHelperWatches: IBackendWatches by inject()

    private val _pairingRequestLiveData: MutableLiveData<MutableList<PairingRequestFromCaregiver>> =
        MutableLiveData(mutableListOf())

    val pairingRequestLiveData: LiveData<MutableList<PairingRequestFromCaregiver>>
        get() = _pairingRequestLiveData

    /**
     * The getter's !! holds because the LiveData starts with an empty list and every write here
     * stores a non-null list. The setter copies its argument, so later edits to the caller's list
     * do not reach the repository.
     */
    var pairingRequestList: MutableList<PairingRequestFromCaregiver>
        get() = _pairingRequestLiveData.value!!
        set(partialPairings) {
            _pairingRequestLiveData.value = partialPairings.toMutableList()
        }

    fun deletePairingFromPairingRequestList(partPairing: PairingRequestFromCaregiver) {
        // Removes the first element equal to the argument, in place on the held list; if none
        // matches, nothing changes.
        _pairingRequestLiveData.value?.remove(partPairing)
    }

    fun hasANewRecord(): Boolean {
        // True if at least one request has new_record set; an empty list gives false.
        return pairingRequestLiveData.value?.firstOrNull { it.new_record } != null
    }

    fun hasAPairingRequest(): Boolean {
        return (pairingRequestLiveData.value?.size ?: 0) > 0
    }

    fun clear() {
        _pairingRequestLiveData.value = mutableListOf()
    }

    fun startWatchingBackendChanges() {
        appLogger.v(LOG_TAG, "startWatchingBackendChanges")
        backendHelperWatches.startWatchPairingRequestsFromBackend()
    }

    fun stopWatchingServerChanges() {
        appLogger.v(LOG_TAG, "stopWatchingServerChanges")
        backendHelperWatches.stopWatchPairingRequestsFromBackend()
    }
}
