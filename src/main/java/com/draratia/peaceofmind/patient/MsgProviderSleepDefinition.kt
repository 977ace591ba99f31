/*
 * Builds a MsgProviderSleep for Koin from the scope's Context, PatientMessageScheduler,
 * GoogleFitHelper, AppLogger, RepCaregiverSettings and RepPairingInfo, each resolved from its
 * default binding.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderSleep
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.util.GoogleFitHelper
import com.draratia.peaceofmind.sharedlibrary.repository.RepCaregiverSettings
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The two repositories are passed with RepCaregiverSettings first, the opposite of
 * MsgProviderNightMotionDefinition, so keep this order in step with the MsgProviderSleep
 * constructor.
 */
val MsgProviderSleepDefinition : Function2<Scope, ParametersHolder, MsgProviderSleep> = { it: Scope, parametersHolder: ParametersHolder ->
    MsgProviderSleep(it.get(Context::class, null, null), it.get(PatientMessageScheduler::class, null, null),
        it.get(GoogleFitHelper::class, null, null), it.get(AppLogger::class, null, null),
        it.get(RepCaregiverSettings::class, null, null), it.get(RepPairingInfo::class, null, null)
    )
}
