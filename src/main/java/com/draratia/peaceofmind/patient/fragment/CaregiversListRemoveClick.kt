/*
 * Adapts a list's remove action into a function object that forwards the selected pairing record
 * to the fragment.
 */
package com.draratia.peaceofmind.patient.fragment

import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase

internal class CaregiversListRemoveClick(private val fragment: CaregiversFragment) :
        Function1<PairingBase.PairingRecord, Unit>
{
    override operator fun invoke(caregiver: PairingBase.PairingRecord)
    {
        // Delegates the click to the fragment.
        fragment.clickToRemoveCaregiver(caregiver)
    }
}
