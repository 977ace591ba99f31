/*
 * Wraps the platform helper's Koin lookup in a function type, so a consumer can resolve it when
 * needed with the captured qualifier and parameters.
 */
package com.draratia.peaceofmind.patient.fragment

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.sharedlibrary.utils.SendBirdApiPlatformHelper

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Lazily resolves the SendBirdApiPlatformHelper instance from the component's Koin scope
class CaregiversFragmentSendBirdApiPlatformHelperProvider(private val callbacks: ComponentCallbacks,
        private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) :
        () -> SendBirdApiPlatformHelper
{
    override fun invoke(): SendBirdApiPlatformHelper
    {
        // Repeats the lookup on every invoke; any sharing of instances depends on how Koin defines
        // the helper.
        return callbacks.getKoinScope().get(SendBirdApiPlatformHelper::class, qualifier, parameters)
    }
}
