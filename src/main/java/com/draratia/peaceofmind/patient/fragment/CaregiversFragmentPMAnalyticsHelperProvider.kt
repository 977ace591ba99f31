/*
 * Turns a Koin lookup of the analytics helper into a callable, storing the component whose scope
 * is searched and the qualifier and parameters passed through unchanged.
 */
package com.draratia.peaceofmind.patient.fragment

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.sharedlibrary.utils.PMAnalyticsHelper

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Lazily resolves the PMAnalyticsHelper instance from the component's Koin scope
class CaregiversFragmentPMAnalyticsHelperProvider(private val callbacks: ComponentCallbacks,
        private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) :
        () -> PMAnalyticsHelper
{
    override fun invoke(): PMAnalyticsHelper
    {
        // Each invoke repeats the scope lookup instead of caching a result.
        return callbacks.getKoinScope().get(PMAnalyticsHelper::class, qualifier, parameters)
    }
}
