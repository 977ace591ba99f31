/*
 * Builds a MsgProviderGps for Koin, passing the scope's Context, PatientMessageScheduler,
 * AppLogger and GPSReader in constructor order.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderGps
import com.draratia.peaceofmind.patient.sensorhw.GPSReader
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * GPSReader is also requested by the fall and location-change definitions, which resolve it
 * through the same kind of lookup.
 */
val MsgProviderGpsDefinition : Function2<Scope, ParametersHolder, MsgProviderGps> = { it: Scope, parametersHolder: ParametersHolder ->
    MsgProviderGps(it.get(Context::class, null, null), it.get(PatientMessageScheduler::class, null, null), it.get(AppLogger::class, null, null), it.get(GPSReader::class, null, null))
}
