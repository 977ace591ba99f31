/*
 * Navigates MainActivity to the chat tab, passing the given bundle along.
 */
package com.draratia.peaceofmind.patient.activity

import android.os.Bundle

import com.draratia.peaceofmind.patient.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.navigateToChatTab(bundle: Bundle) {
    // Switches to the main thread because navigation touches the UI; the caller suspends until
    // navigateTabs returns.
    withContext(Dispatchers.Main) {
        navigateTabs(
            R.id.navigation_chat,
            bundle
        )
    }
}
