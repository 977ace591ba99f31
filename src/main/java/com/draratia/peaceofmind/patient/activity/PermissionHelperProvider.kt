/*
 * Resolves PermissionHelper from the component's Koin scope each time it is invoked, forwarding
 * the stored qualifier and parameters.
 */
package com.draratia.peaceofmind.patient.activity

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.patient.util.PermissionHelper

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class PermissionHelperProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> PermissionHelper {
    /**
     * Koin throws here if no PermissionHelper definition matches the qualifier.
     */
    override fun invoke(): PermissionHelper {
        return callbacks.getKoinScope().get(qualifier = qualifier, parameters = parameters)
    }
}
