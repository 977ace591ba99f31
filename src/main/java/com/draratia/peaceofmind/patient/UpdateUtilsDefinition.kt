/*
 * Koin definition that builds the update utilities from two scope-resolved dependencies, ignoring
 * parameters.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.patient.util.UpdateUtils

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object UpdateUtilsDefinition  : Function2<Scope, ParametersHolder, UpdateUtils> {
    override fun invoke(scope: Scope, parameterHolder: ParametersHolder): UpdateUtils {
        // Both argument types need existing bindings.
        return UpdateUtils(scope.get(),
                           scope.get())
    }

}
