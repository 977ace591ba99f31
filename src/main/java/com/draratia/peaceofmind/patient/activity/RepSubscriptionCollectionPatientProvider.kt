/*
 * Resolves RepSubscriptionCollectionPatient lazily: the constructor only stores the component,
 * qualifier and parameters factory, and each invoke queries that component's Koin scope.
 */
package com.draratia.peaceofmind.patient.activity

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.patient.repositories.RepSubscriptionCollectionPatient

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class RepSubscriptionCollectionPatientProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> RepSubscriptionCollectionPatient {
    /**
     * Instance identity across calls follows the Koin definition, and an unregistered type throws
     * here.
     */
    override fun invoke(): RepSubscriptionCollectionPatient {
        return callbacks.getKoinScope().get(qualifier = qualifier, parameters = parameters)
    }

}
