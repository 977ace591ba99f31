/*
 * Hands out the greenrobot EventBus registered in Koin, resolving it from the component's scope
 * only when invoked.
 */
package com.draratia.peaceofmind.patient.activity

import android.content.ComponentCallbacks

import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class EventBusProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> EventBus {

    /**
     * A missing EventBus definition makes Koin throw at this call, not when the provider is
     * created.
     */
    override fun invoke(): EventBus {
        return callbacks.getKoinScope().get(qualifier = qualifier, parameters = parameters)
    }

}
