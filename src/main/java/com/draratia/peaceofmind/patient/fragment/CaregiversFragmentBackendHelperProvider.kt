/*
 * Packages a Koin lookup of the backend helper as a function object that keeps the component,
 * qualifier and parameters for later calls.
 */
package com.draratia.peaceofmind.patient.fragment

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.patient.backend.BackendHelper

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Lazily resolves the BackendHelper instance from the component's Koin scope
class CaregiversFragmentBackendHelperProvider(private val callbacks: ComponentCallbacks,
        private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) :
        () -> BackendHelper
{
    override fun invoke(): BackendHelper
    {
        // A null qualifier selects the unqualified definition, and Koin throws if no definition
        // matches.
        return callbacks.getKoinScope().get(BackendHelper::class, qualifier, parameters)
    }
}
