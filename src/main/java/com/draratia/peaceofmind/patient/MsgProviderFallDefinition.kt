/*
 * Builds a MsgProviderFall for Koin, the largest of these definitions, by resolving twelve
 * dependencies from the calling scope. It takes the Context, PatientMessageScheduler and AppLogger
 * that every provider here receives. It also takes the MotionReader and GPSReader sensors, the
 * MsgProviderWorn provider, the ScreenReceiver, OutdoorLocationChange, AppCommunicationHelper,
 * AppPreferences, RepUserInfo and PMRemoteConfig.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderFall
import com.draratia.peaceofmind.patient.providers.MsgProviderWorn
import com.draratia.peaceofmind.patient.receivers.ScreenReceiver
import com.draratia.peaceofmind.patient.sensorhw.GPSReader
import com.draratia.peaceofmind.patient.sensorhw.MotionReader
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.OutdoorLocationChange
import com.draratia.peaceofmind.sharedlibrary.communication.AppCommunicationHelper
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * MsgProviderWorn is itself resolved here, so a binding for it must be reachable from this scope,
 * or Koin throws when this provider is built.
 */
val MsgProviderFallDefinition : Function2<Scope, ParametersHolder, MsgProviderFall> = { it: Scope, parametersHolder: ParametersHolder ->
    MsgProviderFall(it.get(Context::class, null, null), it.get(PatientMessageScheduler::class, null, null),
        it.get(AppLogger::class, null, null), it.get(MotionReader::class, null, null), it.get(GPSReader::class, null, null),
        it.get(MsgProviderWorn::class, null, null), it.get(ScreenReceiver::class, null, null),
        it.get(OutdoorLocationChange::class, null, null), it.get(AppCommunicationHelper::class, null, null),
        it.get(AppPreferences::class, null, null), it.get(RepUserInfo::class, null, null), it.get(PMRemoteConfig::class, null, null)
    )
}
