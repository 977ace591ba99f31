/*
 * Handles the dialog's confirm button by launching confirmPairingRequest in PatientApplication's
 * applicationScope. It hands on the continuation, which that coroutine later resumes with Unit.
 */
package com.draratia.peaceofmind.patient.fragment

import android.content.DialogInterface

import com.draratia.peaceofmind.patient.PatientApplication
import com.draratia.peaceofmind.sharedlibrary.communication.PairingRequestFromCaregiver

import kotlin.coroutines.Continuation

import kotlinx.coroutines.launch

internal class PairingConfirmClick(
    private val fragment:CaregiversFragment,
    private val caregiver: PairingRequestFromCaregiver,
    private val continuation: Continuation<Unit?>
) : DialogInterface.OnClickListener {

    /**
     * The dialog and clicked-button arguments are ignored; the caregiver given at construction is
     * the one confirmed.
     */
    override fun onClick(di: DialogInterface, i: Int) {
        val application = PatientApplication.instance
        val applicationScope = application.applicationScope
        applicationScope.launch {
            confirmPairingRequest(fragment,caregiver,continuation)
        }
    }

}
