/*
 * Function object that fetches AppPreferences from the Koin scope of the given component each time
 * it is invoked.
 */
package com.draratia.peaceofmind.patient.activity

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.patient.util.AppPreferences

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class AppPreferencesProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> AppPreferences {
    override fun invoke(): AppPreferences {
        // The type argument is inferred from the return type, so changing that type changes which
        // binding is looked up.
        return callbacks.getKoinScope().get(qualifier = qualifier, parameters = parameters)
    }

}
