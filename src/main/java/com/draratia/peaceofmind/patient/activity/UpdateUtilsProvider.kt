/*
 * Function object that resolves UpdateUtils from Koin when invoked, keyed by the stored qualifier
 * and parameters.
 */
package com.draratia.peaceofmind.patient.activity

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.patient.util.UpdateUtils

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class UpdateUtilsProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> UpdateUtils {
    /**
     * The lookup runs on the component's scope for every call; a missing definition throws from
     * Koin.
     */
    override fun invoke(): UpdateUtils {
        return callbacks.getKoinScope().get(qualifier = qualifier, parameters = parameters)
    }

}
