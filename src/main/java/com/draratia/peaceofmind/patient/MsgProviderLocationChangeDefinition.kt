/*
 * Builds a MsgProviderLocationChange for Koin from six scope lookups: Context,
 * PatientMessageScheduler, AppLogger, GPSReader, AppPreferences and OutdoorLocationChange.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderLocationChange
import com.draratia.peaceofmind.patient.sensorhw.GPSReader
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.OutdoorLocationChange
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * GPSReader and OutdoorLocationChange are also taken by MsgProviderFallDefinition, so both
 * definitions need those bindings to be registered where they are resolved.
 */
val MsgProviderLocationChangeDefinition : Function2<Scope, ParametersHolder, MsgProviderLocationChange> = { it: Scope, parametersHolder: ParametersHolder ->
    MsgProviderLocationChange(it.get(Context::class, null, null), it.get(PatientMessageScheduler::class, null, null),
        it.get(AppLogger::class, null, null), it.get(GPSReader::class, null, null),
        it.get(AppPreferences::class, null, null), it.get(OutdoorLocationChange::class, null, null)
    )
}
