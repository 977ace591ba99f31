/*
 * Builds a MsgProviderInactivity for Koin by resolving Context, PatientMessageScheduler, AppLogger
 * and GoogleFitHelper from the calling scope.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderInactivity
import com.draratia.peaceofmind.patient.util.GoogleFitHelper
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Every lookup passes null for both qualifier and parameters, which selects the unqualified
 * binding of each type with no injection parameters.
 */
val MsgProviderInactivityDefinition : Function2<Scope, ParametersHolder, MsgProviderInactivity> = { it: Scope, parametersHolder: ParametersHolder ->
    MsgProviderInactivity(it.get(Context::class, null, null), it.get(PatientMessageScheduler::class, null, null),
        it.get(AppLogger::class, null, null), it.get(GoogleFitHelper::class, null, null)
    )
}
