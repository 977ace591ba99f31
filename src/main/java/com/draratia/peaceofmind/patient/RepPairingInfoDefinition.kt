/*
 * Koin definition that builds RepPairingInfo from three dependencies resolved from the scope, each
 * looked up by its constructor parameter type.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object RepPairingInfoDefinition : Function2<Scope, ParametersHolder, RepPairingInfo> {
    override fun invoke(p1: Scope, p2: ParametersHolder) = RepPairingInfo(p1.get(), p1.get(), p1.get())
}
