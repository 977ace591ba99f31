/*
 * Koin definition that constructs RepPairingRequestInfo with no arguments, so this registration
 * depends on no other binding in the scope.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.sharedlibrary.repository.RepPairingRequestInfo
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object RepPairingRequestInfoDefinition : Function2<Scope, ParametersHolder, RepPairingRequestInfo> {
    override fun invoke(p1: Scope, p2: ParametersHolder) = RepPairingRequestInfo()
}
