/*
 * Suspending extension that passes a pairing record to actorWithUI to unpair that caregiver.
 */
package com.draratia.peaceofmind.patient.fragment

import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase

internal suspend fun CaregiversFragment.unpairCaregiver(caregiver: PairingBase.PairingRecord)
{
    actorWithUI.performUnpair(caregiver)
}
