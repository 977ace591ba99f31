/*
 * Koin definition that builds RepUserInfo from two constructor dependencies resolved from the
 * scope; the parameters holder is ignored.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object RepUserInfoDefinition : Function2<Scope, ParametersHolder, RepUserInfo> {
    override fun invoke(p1: Scope, p2: ParametersHolder) = RepUserInfo(p1.get(), p1.get())
}
