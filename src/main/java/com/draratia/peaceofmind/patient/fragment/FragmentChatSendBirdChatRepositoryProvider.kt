/*
 * Resolves the SendBirdChatRepository from Koin each time it is invoked. It uses the component's
 * own scope when it has one and the root scope otherwise.
 */
package com.draratia.peaceofmind.patient.fragment

import com.draratia.peaceofmind.patient.repositories.SendBirdChatRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class FragmentChatSendBirdChatRepositoryProvider(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<Any> {
    /**
     * The return type is Any, so callers must cast the result to SendBirdChatRepository before
     * use.
     */
    override fun invoke(): Any = (
        if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope
    ).get(SendBirdChatRepository::class, qualifier, parameters)
}
