/*
 * Koin definition that creates RepSubscriptionCollectionPatient from two dependencies resolved
 * from the scope by type; if either binding is missing, resolution fails when it is invoked.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.repositories.RepSubscriptionCollectionPatient
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object RepSubscriptionCollectionPatientDefinition : Function2<Scope, ParametersHolder, RepSubscriptionCollectionPatient> {
    override fun invoke(p1: Scope, p2: ParametersHolder) = RepSubscriptionCollectionPatient(p1.get(), p1.get())
}
