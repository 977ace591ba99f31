/*
 * Looks up the request at the fragment's selectedIndex and opens the confirmation dialog for it.
 * The index must lie within the list's bounds.
 */
package com.draratia.peaceofmind.patient.fragment

import com.draratia.peaceofmind.sharedlibrary.communication.PairingRequestFromCaregiver

internal suspend fun confirmSelectedPairingRequest(
    fragment: CaregiversFragment,
    pairingRequestList: List<PairingRequestFromCaregiver>
) {
    val caregiver = pairingRequestList[fragment. selectedIndex]
    //ask for confirmation
    fragment. makeFullPairingConfirmDialog(caregiver)
}
