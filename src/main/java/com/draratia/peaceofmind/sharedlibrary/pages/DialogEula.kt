/*
 * Shows the license agreement as an alert with an accept and a decline button. show stores the
 * callback before showing the dialog; either button goes through respond, which logs the answer,
 * closes the dialog and then passes the answer to that callback.
 */
package com.draratia.peaceofmind.sharedlibrary.pages

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.draratia.peaceofmind.sharedlibrary.R
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The end user license agreement. The user must accept or decline it (the dialog cannot be
 * cancelled); the answer goes to the callback given to show, true for accepted.
 */
class DialogEula : DialogFragment(), KoinComponent {
    private val appLogger: AppLogger by inject()

    private var userResponseCallback: ((Boolean) -> Unit)? = null

    fun show(manager: FragmentManager, tag: String, userResponseCallback: (Boolean) -> Unit) {
        this.userResponseCallback = userResponseCallback
        show(manager, tag)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without this, the back key or a tap outside would close the dialog without any answer
        // reaching the callback.
        isCancelable = false
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.eula_title)
            .setMessage(R.string.eula_text)
            .setPositiveButton(R.string.eula_accept) { _, _ -> respond(true) }
            .setNegativeButton(R.string.eula_decline) { _, _ -> respond(false) }
            .create()
    }

    private fun respond(accepted: Boolean) {
        appLogger.i(LOG_TAG, "EULA answered, accepted = $accepted")
        dismiss()
        // The callback is held only by this instance, so a copy that the system re-creates has
        // none, and the answer is then only logged.
        userResponseCallback?.invoke(accepted)
    }
}
