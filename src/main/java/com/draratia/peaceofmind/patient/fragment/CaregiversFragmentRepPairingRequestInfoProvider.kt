/*
 * Lets code obtain the pairing request repository through a plain function call, deferring the
 * Koin scope lookup until that call and reusing the captured qualifier and parameters.
 */
package com.draratia.peaceofmind.patient.fragment

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.sharedlibrary.repository.RepPairingRequestInfo

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Lazily resolves the RepPairingRequestInfo instance from the component's Koin scope
class CaregiversFragmentRepPairingRequestInfoProvider(private val callbacks: ComponentCallbacks,
        private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) :
        () -> RepPairingRequestInfo
{
    override fun invoke(): RepPairingRequestInfo
    {
        // Nothing is memoised, so the scope definition alone decides whether repeated calls share
        // one instance.
        return callbacks.getKoinScope().get(RepPairingRequestInfo::class, qualifier, parameters)
    }
}
