/*
 * Shows a spinner dialog that cannot be cancelled, with a message, and switches to the UI thread
 * when called from another thread. The dialog field is the only shared state: showAlertDialog sets
 * it and hideAlertDialog clears it. A show call first asks to hide any dialog already stored.
 */
package com.draratia.peaceofmind.sharedlibrary.views

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.TextView
import com.draratia.peaceofmind.sharedlibrary.R
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.onUiThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * ProgressSpinner is responsible for showing alert dialogs with spinners.
 */
class ProgressSpinner : KoinComponent {

    private val appLogger: AppLogger by inject()

    private var dialog: AlertDialog? = null

    /**
     * This checks only the stored field, not whether the window is still visible.
     */
    fun isShowing() = dialog != null

    /**
     * Show spinner view and sets message.
     *
     * @param activity  - the activity to draw the dialog in.
     * @param stringId  - the string to display in the body.
     */
    fun showProgressSpinner(activity: Activity, stringId: Int) {
        val string = activity.getString(stringId)
        showProgressSpinner(activity, string)
    }

    fun showProgressSpinner(activity: Activity, message: String) {
        appLogger.d(LOG_TAG, "PSD: showProgressSpinner spinner = $this")

        // The hide is posted through onUiThread, so the old dialog may still be stored when
        // popUpDialog runs; in that case showAlertDialog reuses it and only changes its text.
        if (dialog != null) {
            hideProgressSpinner()
        }

        // ensure on ui thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            onUiThread {
                popUpDialog(activity as Context, message)
            }
        } else {
            popUpDialog(activity as Context, message)
        }
    }

    private fun popUpDialog(context: Context, message: String) {
        showAlertDialog(context, message)
    }

    /**
     * hide spinner view.
     */
    fun hideProgressSpinner() {
        appLogger.d(LOG_TAG, "PSD:hideProgressSpinner ProgressSpinner $this")

        if (isShowing()) {
            onUiThread { hideAlertDialog() }
        }
    }

    /**
     * hide spinner view.
     */
    fun hideProgressSpinner(scope: CoroutineScope) {
        appLogger.d(LOG_TAG, "PSD:hideProgressSpinner ProgressSpinner $this")

        if (isShowing()) {
            // Here the dismissal runs on the given scope's dispatcher and does not go through
            // onUiThread.
            scope.launch { hideAlertDialog() }
        }
    }

    private fun hideAlertDialog() {
        dialog?.dismiss()
        // Clearing the field makes the next showAlertDialog build a new dialog and not reuse this
        // one.
        dialog = null
    }

    @SuppressLint("InflateParams")
    private fun showAlertDialog(context: Context, message: String) {
        // This cast works because both showProgressSpinner overloads pass an Activity.
        appLogger.d(LOG_TAG, "PSD:showAlert called spinner = $dialog,context is finishng = ${(context as Activity).isDestroyed} ")

        if (dialog == null) {
            val builder = AlertDialog.Builder(context).apply {
                setView(R.layout.progress_bar_layout)
                setCancelable(false)
            }

            val alertDialog = builder.create().apply {
                // The transparent window background leaves only the layout's own spinner and text
                // visible.
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
                show()
            }

            dialog = alertDialog
        }

        // The message is set on every call, including when an existing dialog was reused; if the
        // view is missing, nothing changes.
        val view: TextView? = dialog?.findViewById(R.id.progress_loading_msg)
        view?.apply { text = message }
    }
}
