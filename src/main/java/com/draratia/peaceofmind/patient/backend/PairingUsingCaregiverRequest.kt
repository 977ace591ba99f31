/*
 * Pairs with a caregiver from an already fetched pairing request. invoke unwraps the request,
 * logs, and delegates to pairUsingPairingRequest, returning its result unchanged.
 */
package com.draratia.peaceofmind.patient.backend

import com.draratia.peaceofmind.sharedlibrary.communication.PairingRequestFromCaregiver
import com.draratia.peaceofmind.sharedlibrary.communication.PairingResult
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMResult
import kotlinx.coroutines.CoroutineScope

private class PairingUsingCaregiverRequest(
    val helper: BackendHelper,
    val pairingRequestResult: PMResult<PairingRequestFromCaregiver>
) {
    suspend operator fun CoroutineScope.invoke() : PMResult<out PairingResult> {
        helper.appLogger.v(LOG_TAG, "Checking if fully paired")
        // Precondition: the result must hold a value, because if getOrNull returns null, !! throws
        // NullPointerException instead of returning a failed PMResult.
        val caregiver: PairingRequestFromCaregiver = pairingRequestResult.getOrNull()!!

        return helper.pairUsingPairingRequest(caregiver)
    }
}
