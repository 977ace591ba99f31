/*
 * Builds a MotionReader for the Koin container, handing it the Context that the calling scope
 * resolves from its default binding.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.sensorhw.MotionReader
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

val MotionReaderDefinition : Function2<Scope, ParametersHolder, MotionReader> = { it: Scope, parametersHolder: ParametersHolder ->
    MotionReader(it.get(Context::class, null, null))
}
