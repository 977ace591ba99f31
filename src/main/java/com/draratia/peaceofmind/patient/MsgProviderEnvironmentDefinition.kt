/*
 * Builds a MsgProviderEnvironment for Koin, resolving Context, PatientMessageScheduler, AppLogger
 * and EnvironmentSensor from the calling scope in that order.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderEnvironment
import com.draratia.peaceofmind.patient.sensorhw.EnvironmentSensor
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * The arguments are positional, so the lookups must stay in the same order as the constructor's
 * parameters.
 */
val MsgProviderEnvironmentDefinition : Function2<Scope, ParametersHolder, MsgProviderEnvironment> = { it: Scope, parametersHolder: ParametersHolder ->
    MsgProviderEnvironment(it.get(Context::class, null, null), it.get(PatientMessageScheduler::class, null, null), it.get(AppLogger::class, null, null), it.get(
        EnvironmentSensor::class, null, null))
}
