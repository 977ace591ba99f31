/*
 * Koin definition that builds a GPSReader from the container's Context, passed as mainContext,
 * together with the logger and AppPreferences.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.sensorhw.GPSReader
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import org.koin.core.definition.Definition

internal val GpsReaderDefinition: Definition<GPSReader> = {
    GPSReader(
        mainContext = get<Context>(),
        appLogger = get<AppLogger>(),
        prefs = get<AppPreferences>()
    )
}
