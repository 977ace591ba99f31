/*
 * Defers fetching RepPairingInfo from Koin until invoke, so construction only stores its
 * arguments.
 */
package com.draratia.peaceofmind.patient.activity

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.patient.repositories.RepPairingInfo

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class RepPairingInfoProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> RepPairingInfo {
    /**
     * Each invoke repeats the lookup in the component's scope; a missing definition makes Koin
     * throw.
     */
    override fun invoke(): RepPairingInfo {
        return callbacks.getKoinScope().get(qualifier = qualifier, parameters = parameters)
    }

}
