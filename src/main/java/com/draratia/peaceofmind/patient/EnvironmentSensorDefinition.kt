/*
 * Koin definition that builds an EnvironmentSensor from the Context held in the container.
 */
package com.draratia.peaceofmind.patient

import android.content.Context
import com.draratia.peaceofmind.patient.sensorhw.EnvironmentSensor
import org.koin.core.definition.Definition

internal val EnvironmentSensorDefinition: Definition<EnvironmentSensor> = {
    EnvironmentSensor(
        context = get<Context>()
    )
}
