/*
 * Builds a MsgProviderExtremeWeather for Koin from the scope's Context, PatientMessageScheduler,
 * AppLogger, WeatherInformation and PMRemoteConfig, each taken from its default binding.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderExtremeWeather
import com.draratia.peaceofmind.patient.weather.WeatherInformation
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The lookups run left to right, so if WeatherInformation cannot be resolved, PMRemoteConfig is
 * never requested.
 */
val MsgProviderExtremeWeatherDefinition : Function2<Scope, ParametersHolder, MsgProviderExtremeWeather> = { it: Scope, parametersHolder: ParametersHolder ->
    MsgProviderExtremeWeather(it.get(Context::class, null, null), it.get(PatientMessageScheduler::class, null, null), it.get(AppLogger::class, null, null),
        it.get(WeatherInformation::class, null, null), it.get(PMRemoteConfig::class, null, null)
    )
}
