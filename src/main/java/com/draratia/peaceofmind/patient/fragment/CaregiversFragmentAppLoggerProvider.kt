/*
 * Wraps a Koin lookup of the logger as a no-argument function, keeping the qualifier and
 * parameters so each later call resolves the same definition.
 */
package com.draratia.peaceofmind.patient.fragment

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Lazily resolves the AppLogger instance from the component's Koin scope
class CaregiversFragmentAppLoggerProvider(private val callbacks: ComponentCallbacks,
        private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) :
        () -> AppLogger
{
    override fun invoke(): AppLogger
    {
        // Resolves again on each call, because nothing is cached here.
        return callbacks.getKoinScope().get(AppLogger::class, qualifier, parameters)
    }
}
