/*
 * Koin definition that supplies the app's default SharedPreferences, obtained through
 * PreferenceManager with the Context resolved from the scope.
 */
package com.draratia.peaceofmind.patient

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object SharedPreferencesDefinition: Function2<Scope, ParametersHolder, SharedPreferences> {
    override fun invoke(p1: Scope, p2: ParametersHolder): SharedPreferences {
        // Requires a Context binding in the scope; without one, Koin resolution fails before any
        // preferences are opened.
        return PreferenceManager.getDefaultSharedPreferences(p1.get())
    }
}
