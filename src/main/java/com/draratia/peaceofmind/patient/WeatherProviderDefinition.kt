/*
 * Koin definition that builds MsgProviderWeather from the Context, the scheduler, the logger, the
 * WeatherInformation source and PMRemoteConfig, all resolved by type.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderWeather
import com.draratia.peaceofmind.patient.weather.WeatherInformation
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import org.koin.core.definition.Definition

/**
 * WeatherInformation needs its own container binding, because this definition obtains it by type
 * rather than constructing it.
 */
internal val WeatherProviderDefinition: Definition<MsgProviderWeather> = {
    MsgProviderWeather(
        context = get<Context>(),
        messageScheduler = get<PatientMessageScheduler>(),
        appLogger = get<AppLogger>(),
        weatherInformation = get<WeatherInformation>(),
        pmRemoteConfig= get<PMRemoteConfig>()
    )
}
