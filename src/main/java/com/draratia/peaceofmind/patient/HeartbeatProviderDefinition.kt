/*
 * Koin definition that builds MsgProviderHeartbeat from the Context, the PatientMessageScheduler,
 * the logger and the RepPairingInfo repository, each resolved by type from the container.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderHeartbeat
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import org.koin.core.definition.Definition

internal val HeartbeatProviderDefinition: Definition<MsgProviderHeartbeat> = {
    MsgProviderHeartbeat(
        context = get<Context>(),
        messageScheduler = get<PatientMessageScheduler>(),
        appLogger = get<AppLogger>(),
        repPairingInfo = get<RepPairingInfo>()
    )
}
