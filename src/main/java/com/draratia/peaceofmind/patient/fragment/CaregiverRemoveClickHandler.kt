/*
 * Passes a clicked pairing record, as a one-argument function value, to the fragment's
 * clickToRemoveCaregiver.
 */
package com.draratia.peaceofmind.patient.fragment

import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase

class CaregiverRemoveClickHandler(private val fragment:CaregiversFragment):  (PairingBase.PairingRecord) -> Unit{

    override fun invoke(record: PairingBase.PairingRecord) {
        fragment.clickToRemoveCaregiver(record)
    }
}
