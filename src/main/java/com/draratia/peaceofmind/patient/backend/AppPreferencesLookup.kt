/*
 * Resolves AppPreferences through Koin on every invoke, so it serves as a lazy supplier, and
 * passes the qualifier and parameter factory unchanged to the scope lookup.
 */
package com.draratia.peaceofmind.patient.backend

import com.draratia.peaceofmind.patient.util.AppPreferences
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class AppPreferencesLookup(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> AppPreferences {

    @OptIn(KoinInternalApi::class)
    override fun invoke(): AppPreferences {
        // Scoped components resolve from their own scope, and all other components fall back to
        // the Koin root scope.
        val scope = when (component) {
            is KoinScopeComponent -> component.scope
            else -> component.getKoin().scopeRegistry.rootScope
        }
        return scope.get(AppPreferences::class, qualifier, parameters)
    }
}
