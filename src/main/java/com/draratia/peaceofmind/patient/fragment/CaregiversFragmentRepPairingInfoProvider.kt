/*
 * Exposes the pairing info repository as a no-argument function backed by Koin, so resolution
 * happens when it is called rather than when it is constructed.
 */
package com.draratia.peaceofmind.patient.fragment

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.patient.repositories.RepPairingInfo

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Lazily resolves the RepPairingInfo instance from the component's Koin scope
class CaregiversFragmentRepPairingInfoProvider(private val callbacks: ComponentCallbacks,
        private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) :
        () -> RepPairingInfo
{
    override fun invoke(): RepPairingInfo
    {
        // The stored parameters definition, which may be null, is forwarded to Koin on every call.
        return callbacks.getKoinScope().get(RepPairingInfo::class, qualifier, parameters)
    }
}
