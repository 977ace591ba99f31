/*
 * Koin definition that creates a Weather with no constructor arguments, ignoring the scope and the
 * parameters.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.weather.Weather
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object WeatherDefinition : Function2<Scope, ParametersHolder, Weather> {
    override fun invoke(p1: Scope, p2: ParametersHolder) = Weather()
}
