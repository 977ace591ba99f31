/*
 * Defers resolution of the patient subscription collection repository to call time by wrapping a
 * Koin scope lookup, with the qualifier and parameters fixed when the wrapper is built.
 */
package com.draratia.peaceofmind.patient.fragment

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.patient.repositories.RepSubscriptionCollectionPatient

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Lazily resolves the RepSubscriptionCollectionPatient instance from the component's Koin scope
class CaregiversFragmentRepSubscriptionCollectionPatientProvider(private val callbacks: ComponentCallbacks,
        private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) :
        () -> RepSubscriptionCollectionPatient
{
    override fun invoke(): RepSubscriptionCollectionPatient
    {
        // The lookup runs in the scope of the stored component, so that component must have a Koin
        // scope available when this is invoked.
        return callbacks.getKoinScope().get(RepSubscriptionCollectionPatient::class, qualifier, parameters)
    }
}
