/*
 * Builds a MsgProviderNightMotion for Koin, resolving Context, PatientMessageScheduler,
 * GoogleFitHelper, AppLogger, RepPairingInfo and RepCaregiverSettings from the calling scope.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderNightMotion
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.util.GoogleFitHelper
import com.draratia.peaceofmind.sharedlibrary.repository.RepCaregiverSettings
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * GoogleFitHelper comes before AppLogger here, unlike in the fitness and inactivity definitions,
 * and RepPairingInfo comes before RepCaregiverSettings, the reverse of MsgProviderSleepDefinition.
 */
val MsgProviderNightMotionDefinition : Function2<Scope, ParametersHolder, MsgProviderNightMotion> = { it: Scope, parametersHolder: ParametersHolder ->
    MsgProviderNightMotion(it.get(Context::class, null, null), it.get(PatientMessageScheduler::class, null, null),
        it.get(GoogleFitHelper::class, null, null), it.get(AppLogger::class, null, null),
        it.get(RepPairingInfo::class, null, null), it.get(RepCaregiverSettings::class, null, null)
    )
}
