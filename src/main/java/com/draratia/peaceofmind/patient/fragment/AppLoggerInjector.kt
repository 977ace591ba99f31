/*
 * Looks up an AppLogger from Koin for a component, passing the qualifier and lazy parameters
 * unchanged to the scope lookup.
 */
package com.draratia.peaceofmind.patient.fragment

import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

fun injectAppLogger(component: KoinComponent, qualifier: Qualifier?, parameters: (() -> ParametersHolder)?): AppLogger {
// Scoped components resolve from their own scope; all others use the root scope.
val scope = when (component) {
    is KoinScopeComponent -> component.scope
    else -> component.getKoin().scopeRegistry.rootScope
}
return scope.get<AppLogger>(qualifier = qualifier, parameters = parameters)
}
