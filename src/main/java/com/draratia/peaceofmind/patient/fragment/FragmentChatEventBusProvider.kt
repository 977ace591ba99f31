/*
 * Resolves the EventBus from Koin each time it is invoked. A caller can hold this object as a
 * supplier and fetch the bus later.
 */
package com.draratia.peaceofmind.patient.fragment

import org.greenrobot.eventbus.EventBus
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class FragmentChatEventBusProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<EventBus> {

    /**
     * A KoinScopeComponent resolves from its own scope, and any other component falls back to the
     * root scope. The qualifier and parameters pass through unchanged.
     */
    override fun invoke(): EventBus = (
        if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
    ).get(EventBus::class, qualifier, parameters)
}
