/*
 * Koin definition that returns a new FirebaseUI manager; nothing is taken from the scope or
 * parameters.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.sharedlibrary.login.FirebaseUIManager

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Definition to construct the FirebaseUI manager.
 */
internal object FirebaseUIManagerDefinition : Function2<Scope, ParametersHolder, FirebaseUIManager> {
    override fun invoke(scope: Scope, parameterHolder: ParametersHolder): FirebaseUIManager {
        // Constructed without arguments, so it needs no other bindings.
        return FirebaseUIManager()
    }
}
