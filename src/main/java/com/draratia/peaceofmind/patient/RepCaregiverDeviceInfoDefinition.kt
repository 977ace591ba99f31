/*
 * Koin definition that creates RepCaregiverDeviceInfo from a single dependency, which the scope
 * resolves by the constructor's parameter type; the passed parameters are unused.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.repositories.RepCaregiverDeviceInfo
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object RepCaregiverDeviceInfoDefinition : Function2<Scope, ParametersHolder, RepCaregiverDeviceInfo> {
    override fun invoke(p1: Scope, p2: ParametersHolder) = RepCaregiverDeviceInfo(p1.get())
}
