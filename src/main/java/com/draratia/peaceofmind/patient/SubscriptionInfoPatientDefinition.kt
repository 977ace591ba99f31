/*
 * Koin definition that builds the RepSubscriptionInfoPatient repository, whose only resolved
 * dependency is the AppLogger.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.repositories.RepSubscriptionInfoPatient
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import org.koin.core.definition.Definition

internal val SubscriptionInfoPatientDefinition: Definition<RepSubscriptionInfoPatient> = {
    RepSubscriptionInfoPatient(
        appLogger = get<AppLogger>()
    )
}
