/*
 * Builds a MsgProviderActivity for Koin by resolving a Context, the PatientMessageScheduler and an
 * AppLogger from the calling scope, and passes them to the constructor in that order.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.providers.MsgProviderActivity
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val MsgProviderActivityDefinition : Function2<Scope, ParametersHolder, MsgProviderActivity> = { it: Scope, parametersHolder: ParametersHolder ->
    MsgProviderActivity(it.get(Context::class, null, null), it.get(PatientMessageScheduler::class, null, null), it.get(AppLogger::class, null, null) )
}
