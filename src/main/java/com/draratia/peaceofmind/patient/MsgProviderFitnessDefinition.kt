/*
 * Builds a MsgProviderFitness for Koin from the scope's Context, PatientMessageScheduler,
 * AppLogger and GoogleFitHelper.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderFitness
import com.draratia.peaceofmind.patient.util.GoogleFitHelper
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * It takes the same four dependency types, in the same order, as MsgProviderInactivityDefinition,
 * each resolved from its unqualified binding.
 */
val MsgProviderFitnessDefinition : Function2<Scope, ParametersHolder, MsgProviderFitness> = { it: Scope, parametersHolder: ParametersHolder ->
    MsgProviderFitness(it.get(Context::class, null, null), it.get(PatientMessageScheduler::class, null, null),
        it.get(AppLogger::class, null, null), it.get(GoogleFitHelper::class, null, null)
    )
}
