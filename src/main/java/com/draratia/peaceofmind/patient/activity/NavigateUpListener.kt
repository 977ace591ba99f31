/*
 * Adapts a Boolean lambda to OnNavigateUpListener; onNavigateUp returns its result, for example
 * false with AppBarDefaultFalse.
 */
package com.draratia.peaceofmind.patient.activity

import androidx.navigation.ui.AppBarConfiguration

internal class NavigateUpListener(private val function: () -> Boolean) :
    AppBarConfiguration.OnNavigateUpListener {

    override fun onNavigateUp(): Boolean {
        return function()
    }
}
