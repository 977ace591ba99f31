/*
 * Resolves BackendHelper through Koin when invoked rather than when built, using the stored
 * qualifier and parameters.
 */
package com.draratia.peaceofmind.patient.activity

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.patient.backend.BackendHelper

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class BackendHelperProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> BackendHelper {
    /**
     * Every call repeats the lookup; whether the same instance comes back depends on how the
     * binding is declared.
     */
    override fun invoke(): BackendHelper {
        return callbacks.getKoinScope().get(qualifier = qualifier, parameters = parameters)
    }

}
