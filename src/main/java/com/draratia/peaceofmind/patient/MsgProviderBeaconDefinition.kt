/*
 * Builds a MsgProviderBeacon for Koin from six dependencies resolved out of the calling scope:
 * Context, PatientMessageScheduler, AppLogger, BeaconBaseReader, PMRemoteConfig and
 * AppPreferences.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.beacon.BeaconBaseReader
import com.draratia.peaceofmind.patient.providers.MsgProviderBeacon
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Each lookup uses the default binding of its type, and if any binding is missing, Koin throws
 * before the provider is built.
 */
val MsgProviderBeaconDefinition : Function2<Scope, ParametersHolder, MsgProviderBeacon> = { it: Scope, parametersHolder: ParametersHolder ->
    MsgProviderBeacon(it.get(Context::class, null, null), it.get(PatientMessageScheduler::class, null, null),
        it.get(AppLogger::class, null, null), it.get(BeaconBaseReader::class, null, null),
        it.get(PMRemoteConfig::class, null, null), it.get(AppPreferences::class, null, null)
    )
}
