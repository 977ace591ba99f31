/*
 * Suspending extension that hands a caregiver's pairing request to actorWithUI so its record is
 * deleted.
 */
package com.draratia.peaceofmind.patient.fragment

import com.draratia.peaceofmind.sharedlibrary.communication.PairingRequestFromCaregiver

internal suspend fun CaregiversFragment.deleteRequest(caregiver: PairingRequestFromCaregiver)
{
    actorWithUI.deletePairingRequestRecord(caregiver)
}
