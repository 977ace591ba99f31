/*
 * Fetches SendBirdChatRepository from the component's Koin scope on each invoke, using the stored
 * qualifier and optional parameters factory.
 */
package com.draratia.peaceofmind.patient.activity

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.patient.repositories.SendBirdChatRepository

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class SendBirdChatRepositoryProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
): () -> SendBirdChatRepository {
    /**
     * Nothing is cached here, so repeated calls repeat the lookup; Koin throws if the repository
     * is unregistered.
     */
    override fun invoke(): SendBirdChatRepository {
        return callbacks.getKoinScope().get(qualifier = qualifier, parameters = parameters)
    }

}
