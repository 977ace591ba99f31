/*
 * Provides the shared library's RepPairingRequestInfo by asking the component's Koin scope for it
 * at invoke time, not at construction.
 */
package com.draratia.peaceofmind.patient.activity

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.sharedlibrary.repository.RepPairingRequestInfo

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class RepPairingRequestInfoProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> RepPairingRequestInfo {
    /**
     * The target type comes from the return type; qualifier and parameters select among
     * definitions and are forwarded as given.
     */
    override fun invoke(): RepPairingRequestInfo {
        return callbacks.getKoinScope().get(qualifier = qualifier, parameters = parameters)
    }

}
