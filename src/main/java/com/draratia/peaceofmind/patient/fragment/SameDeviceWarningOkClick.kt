/*
 * Connects a dialog button to a suspended coroutine by resuming its stored continuation when the
 * button is pressed.
 */
package com.draratia.peaceofmind.patient.fragment

import android.content.DialogInterface

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class SameDeviceWarningOkClick(private val continuation: Continuation<Unit>):
        DialogInterface.OnClickListener
{
    override fun onClick(dialog: DialogInterface?, which: Int)
    {
        // Resuming a continuation twice throws, so this must fire only once.
        continuation.resume(Unit)
    }
}
