/*
 * Koin definition that builds MsgProviderBattery by resolving its five collaborators from the
 * container scope by type.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderBattery
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import org.koin.core.definition.Definition

/**
 * Each get call is resolved when this lambda runs, so a missing binding such as
 * PatientMessageScheduler or PMRemoteConfig makes Koin throw instead of building the provider.
 */
internal val BatteryProviderDefinition: Definition<MsgProviderBattery> = {
    MsgProviderBattery(
        context = get<Context>(),
        messageScheduler = get<PatientMessageScheduler>(),
        logger = get<AppLogger>(),
        pmRemoteConfig= get<PMRemoteConfig>(),
        appPrefs = get<AppPreferences>()
    )
}
