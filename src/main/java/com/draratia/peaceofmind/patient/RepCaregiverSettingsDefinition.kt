/*
 * Koin definition that returns a new RepCaregiverSettings with no arguments, so neither the scope
 * nor the parameters affect the result.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.sharedlibrary.repository.RepCaregiverSettings
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object RepCaregiverSettingsDefinition : Function2<Scope, ParametersHolder, RepCaregiverSettings> {
    override fun invoke(p1: Scope, p2: ParametersHolder) = RepCaregiverSettings()
}
