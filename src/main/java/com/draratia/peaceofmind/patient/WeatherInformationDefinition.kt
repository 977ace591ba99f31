/*
 * Koin definition that builds WeatherInformation from three dependencies, which the scope resolves
 * by their constructor parameter types; parameters are ignored.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.weather.WeatherInformation
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object WeatherInformationDefinition : Function2<Scope, ParametersHolder, WeatherInformation> {
    override fun invoke(p1: Scope, p2: ParametersHolder) = WeatherInformation(p1.get(), p1.get(), p1.get())
}
