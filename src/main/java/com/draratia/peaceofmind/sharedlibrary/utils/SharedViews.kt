/*
 * Shows a support dialog where the user types a note that is emailed together with the caller's
 * info map. The dialog is kept in mAlertDialog so that dismissSupport can close it, either from
 * the cancel button or from outside. SendButtonWatcher re-checks the text on every edit and
 * enables the send button only while the field holds text. A click replaces the form with a sent
 * message and sends the email on an IO coroutine.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.draratia.peaceofmind.sharedlibrary.R
import com.draratia.peaceofmind.sharedlibrary.communication.AppCommunicationHelper
import com.google.android.material.textfield.TextInputLayout

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object SharedViews : KoinComponent {
    // Resolved once when the object is initialised
    private val appCommunicationHelper: AppCommunicationHelper = object : KoinComponent {
        val value: AppCommunicationHelper by inject()
    }.value
    private var mAlertDialog: AlertDialog? = null

    fun openSupportDialog(context: Context, info: HashMap<String, String>) {
        val view = LayoutInflater.from(context).inflate(R.layout.support_dialog_view,null)
        // Only one dialog is tracked; a second call replaces the reference without dismissing the
        // first dialog.
        mAlertDialog = AlertDialog.Builder(context)
                .setView(view)
                .show()

        val supportEditText = view.findViewById<EditText>(R.id.support_ed_text)
        val sendBtn = view.findViewById<Button>(R.id.dialogSendBtn)
        val cancelBtn = view.findViewById<Button>(R.id.dialogCancelBtn)
        val supportTextLayout = view.findViewById<TextInputLayout>(R.id.support_text_layout)
        val sendUsNoteTextView = view.findViewById<TextView>(R.id.support_send_us_note_text)
        val sentTextView = view.findViewById<TextView>(R.id.support_sent_text_view)

        sendBtn.isEnabled = false
        supportEditText.addTextChangedListener(SendButtonWatcher(sendBtn,supportEditText))

        sendBtn.setOnClickListener {
            val supportString : String = supportEditText.text.toString()

            sendBtn.visibility = View.GONE
            supportTextLayout.visibility = View.GONE
            // INVISIBLE rather than GONE keeps the space of the note text in the layout.
            sendUsNoteTextView.visibility = View.INVISIBLE
            sentTextView.visibility = View.VISIBLE

            cancelBtn.text = context.getString(R.string.close_button_text)

            // This scope is not tied to the dialog, so the email send goes on even after the
            // dialog is dismissed.
            CoroutineScope(Dispatchers.IO).launch {
                appCommunicationHelper.sendEmail(supportString, info)
            }
        }
        cancelBtn.setOnClickListener {
            // This dismisses the dialog and clears mAlertDialog.
            dismissSupport()
        }
    }

    fun dismissSupport() {
        mAlertDialog?.dismiss()
        // Clearing the field drops the reference to the dialog and its context, and makes a
        // repeated dismiss a no-op.
        mAlertDialog = null
    }

    internal class SendButtonWatcher(
            private val sendBtn: Button,
            private val supportEditText: EditText) : TextWatcher {

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
            sendBtn.isEnabled = checkForSendButton(supportEditText)
        }

        override fun afterTextChanged(editable: Editable) {
        }
    }

    private fun checkForSendButton(view: EditText): Boolean{
        // Whitespace counts as text, so a single space enables sending.
        return !view.text.isNullOrEmpty()
    }
}
