/*
 * Koin definition that builds the SendBird API helper from a single dependency resolved in the
 * scope.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.sharedlibrary.utils.SendBirdApiPlatformHelper

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object SendBirdApiPlatformHelperDefinition  : Function2<Scope, ParametersHolder, SendBirdApiPlatformHelper> {
    override fun invoke(scope: Scope, parameterHolder: ParametersHolder): SendBirdApiPlatformHelper {
        // The parameters holder is unused.
        return SendBirdApiPlatformHelper(scope.get())
    }

}
