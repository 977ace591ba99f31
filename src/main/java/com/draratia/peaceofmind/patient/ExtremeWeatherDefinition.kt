/*
 * Koin definition that creates an ExtremeWeather with no constructor arguments, ignoring both the
 * scope and the parameters holder.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.weather.ExtremeWeather
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object ExtremeWeatherDefinition : Function2<Scope, ParametersHolder, ExtremeWeather> {
    override fun invoke(p1: Scope, p2: ParametersHolder) = ExtremeWeather()
}
