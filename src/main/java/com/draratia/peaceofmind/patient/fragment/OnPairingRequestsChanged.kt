/*
 * Switches the fragment's cards by whether requests are pending. With none, whether the list is
 * null or empty, the email card shows only when no caregivers exist and the request card hides.
 * Otherwise the email card hides and the request card shows, filled from the list.
 */
package com.draratia.peaceofmind.patient.fragment

import android.view.View

import com.draratia.peaceofmind.sharedlibrary.communication.PairingRequestFromCaregiver

fun onPairingRequestsChanged(fragment:CaregiversFragment,pairingRequestList: List<PairingRequestFromCaregiver>?) {
    if (pairingRequestList == null || pairingRequestList.isEmpty()) {
        //hide the request dialog
        fragment. setEmailCardVisibility(fragment.repPairingInfo.hasAnyCaregivers().not())
        fragment. mViewHolder.pendingRequestCard.visibility = View.GONE
    } else {
        fragment. setEmailCardVisibility(false)
        //update and show the request dialog
        fragment. mViewHolder.pendingRequestCard.visibility = View.VISIBLE
        fragment. setPairingRequestUI(fragment. requireView(), pairingRequestList)
    }
}
