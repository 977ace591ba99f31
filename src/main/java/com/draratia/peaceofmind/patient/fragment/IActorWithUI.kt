/*
 * Declares the pairing, unpairing and device-switch actions that a UI-capable actor must provide.
 * Every method suspends, so callers must invoke them from a coroutine.
 */
package com.draratia.peaceofmind.patient.fragment

import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase
import com.draratia.peaceofmind.sharedlibrary.communication.PairingRequestFromCaregiver

interface IActorWithUI {
    suspend fun offerToSwitchToOtherDeviceIfNeeded(): Boolean
    suspend fun makePairingRecordFromRequestAndDelete(pairingRequestFromCaregiver:PairingRequestFromCaregiver)
    suspend fun deletePairingRequestRecord(pairingRequest:PairingRequestFromCaregiver)
    /**
     * Takes only the caregiver's email string and reports its outcome as a Boolean.
     */
    suspend fun makePartialPairingRecordAndEmail(caregiverEmail:String):Boolean
    suspend fun performUnpair(pairingRecord: PairingBase.PairingRecord)
}
