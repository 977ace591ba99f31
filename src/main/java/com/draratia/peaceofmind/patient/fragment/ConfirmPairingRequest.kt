/*
 * Completes a confirmed pairing request as a suspend step that ends by resuming the waiting
 * continuation with Unit. It detaches the fragment's pairing-request observer on the main thread,
 * marks the stored requests old when a new one exists, turns the chosen request into a pairing
 * record, and logs a Pair event to the backend. It then re-attaches the observer on the main
 * thread.
 */
package com.draratia.peaceofmind.patient.fragment

import com.draratia.peaceofmind.sharedlibrary.communication.EventType
import com.draratia.peaceofmind.sharedlibrary.communication.PairingRequestFromCaregiver
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.confirmPairingRequest(
    fragment: CaregiversFragment,
    caregiver: PairingRequestFromCaregiver,
    continuation: Continuation<Unit?>
) {

    //unobserve pairing requests
    fragment. appLogger.v(this.LOG_TAG, "SUBOBS: 0. started")
    // The observer calls run on Dispatchers.Main because the rest of this function runs on
    // whatever dispatcher the calling scope supplies.
    withContext(Dispatchers.Main) {
        fragment. appLogger.v(
            this.LOG_TAG,
            "SUBOBS: 1. before unobservePairingRequests"
        )
        fragment. unobservePairingRequests()
        fragment. appLogger.v(
            this.LOG_TAG,
            "SUBOBS: 2. after unobservePairingRequests"
        )
    }
    // first() throws NoSuchElementException on an empty list, so these log lines need at least one
    // stored pairing request.
    fragment. appLogger.v(
        this.LOG_TAG,
        "SUBOBS: 3. before markAllPairingRequestRecordsAsOld hasNew:" +
                fragment. repPairingRequestInfo.hasANewRecord()
                + " record: " + fragment. repPairingRequestInfo.pairingRequestList.first()
    )
    if (fragment. repPairingRequestInfo.hasANewRecord()) {
        fragment. markAllPairingRequestRecordsAsOld()
    }
    fragment. appLogger.v(
        this.LOG_TAG,
        "SUBOBS: 4. after  markAllPairingRequestRecordsAsOld hasNew:" +
                fragment. repPairingRequestInfo.hasANewRecord()
                + " record: " + fragment. repPairingRequestInfo.pairingRequestList.first()
    )

    fragment. actorWithUI.makePairingRecordFromRequestAndDelete(caregiver)
    fragment. backendHelper.sendLoggingTableFromPatient(EventType.Pair, HashMap())
    fragment. appLogger.v(
        this.LOG_TAG,
        "SUBOBS: 5. after  makePairingRecordFromRequestAndDelete"
    )
    //refresh on the UI thread.
    withContext(Dispatchers.Main) {
        fragment. appLogger.v(this.LOG_TAG, "SUBOBS: 6. before observe")
        fragment. observePairingRequests()
        fragment. appLogger.v(this.LOG_TAG, "SUBOBS: 7. after observe")
    }
    fragment. appLogger.v(this.LOG_TAG, "SUBOBS: 8. done")
    // The cancel button resumes with null, so resuming with Unit lets the caller tell a
    // confirmation from a cancellation; a continuation may be resumed only once.
    continuation.resume(Unit)
}
