/*
 * Shows a three-button alert that cannot be cancelled and suspends the calling coroutine until a
 * button is pressed, then returns that button's UnpairAction; the dialog is built and shown on the
 * main dispatcher.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.draratia.peaceofmind.sharedlibrary.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class UnPairDialogBuilder constructor(context: Context) : AlertDialog.Builder(context), KoinComponent {

    /**
     * Results of showDialog: the positive button gives Full, the negative gives Partial and the
     * neutral gives Cancel.
     */
    enum class UnpairAction {
        Full,
        Partial,
        Cancel
    }

    /**
     * setCancelable(false) stops back presses and outside taps from closing the dialog, so only
     * one of the three button listeners can resume the continuation.
     */
    suspend fun showDialog(@StringRes title: Int, @StringRes message: Int) = withContext(Dispatchers.Main) {
        // wait for the dialog to respond, one way or another
        suspendCoroutine<UnpairAction> { continuation ->
            setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.yes_stop_monitoring)
                    ) { _, _ -> continuation.resume(UnpairAction.Full) }
                    .setNeutralButton(context.getString(R.string.close_monitoring_dialog)
                    ) { _, _ -> continuation.resume(UnpairAction.Cancel) }
                    .setNegativeButton(context.getString(R.string.unpair_alert_neutral)
                    ) { _, _ -> continuation.resume(UnpairAction.Partial) }
                    .setCancelable(false)
                    .show()
        }
    }
}
