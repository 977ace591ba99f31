/*
 * Koin definition that constructs AppPreferences from two dependencies, each resolved from the
 * scope by its constructor parameter type; the parameters holder goes unused.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.util.AppPreferences
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object AppPreferencesDefinition : Function2<Scope, ParametersHolder, AppPreferences> {
    override fun invoke(p1: Scope, p2: ParametersHolder) = AppPreferences(p1.get(), p1.get())
}
