/*
 * Builds an alert about a missing network connection with three buttons; the caller must still
 * create and show it. Settings opens the system settings screen, then passes false to the
 * callback. Close passes true to the same callback. Retry passes true to the retry callback. Each
 * button dismisses the dialog after its callback runs.
 */
package com.draratia.peaceofmind.patient.util

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.draratia.peaceofmind.patient.R

class NoNetworkDialog(private val activity: Activity, callback: ((hasenabled: Boolean) -> Unit)? = null,
                      retryCallback: ((finished: Boolean) -> Unit)? = null)
    : AlertDialog.Builder(activity) {
    init {
        this.setTitle(R.string.no_connection_title)
            .setMessage(R.string.no_connection_text)
            .setPositiveButton(activity.getString(R.string.action_settings)) {
                di, _ -> // "Settings" is clicked.
                openSettings()
                callback?.also{ it(false) }
                di.dismiss()
            }
            .setNegativeButton(activity.getString(R.string.close_button_text)) {
                di, _ ->
                callback?.also{ it(true) }
                di.dismiss()
            }
            .setNeutralButton(R.string.retry) {
                di, _ ->
                retryCallback?.also { it(true) }
                di.dismiss()
            }
            .setCancelable(false)
    }

    // Opens the system settings screen.
    private fun openSettings() {
        val intent = Intent(Settings.ACTION_SETTINGS)
        activity.startActivity(intent)
    }
}
