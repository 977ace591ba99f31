/*
 * As the dialog's cancel listener, resumes the waiting continuation with null, which its caller
 * can tell apart from the confirm path's Unit.
 */
package com.draratia.peaceofmind.patient.fragment

import android.content.DialogInterface

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PairingConfirmCancel(private val continuation: Continuation<Unit?>) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, clicked: Int) {
        continuation.resume(null)
    }
}
