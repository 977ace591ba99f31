/*
 * Supplies an AppLogger on demand; nothing is resolved at construction, only when invoke asks the
 * component's Koin scope.
 */
package com.draratia.peaceofmind.patient.activity

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class AppLoggerProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> AppLogger {
    override fun invoke(): AppLogger {
        // Qualifier and parameters pass through unchanged, and Koin throws when no matching
        // AppLogger definition exists.
        return callbacks.getKoinScope().get<AppLogger>(qualifier = qualifier, parameters = parameters)
    }
}
