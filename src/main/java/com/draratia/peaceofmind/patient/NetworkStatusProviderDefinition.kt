/*
 * Koin definition that builds MsgProviderNetworkStatus from the shared-library
 * NetworkStateHelperShared, the message scheduler, the logger and AppPreferences.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderNetworkStatus
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.NetworkStateHelperShared
import org.koin.core.definition.Definition

/**
 * The arguments are named, so reordering them cannot mix up same-typed parameters. Every
 * dependency must already have a binding when this definition runs.
 */
internal val NetworkStatusProviderDefinition: Definition<MsgProviderNetworkStatus> = {
    MsgProviderNetworkStatus(
        context = get<Context>(),
        messageScheduler = get<PatientMessageScheduler>(),
        networkStateHelper = get<NetworkStateHelperShared>(),
        appLogger = get<AppLogger>(),
        prefs = get<AppPreferences>()
    )
}
