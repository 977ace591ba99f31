/*
 * Provides the chat repository through a function object that runs a Koin scope lookup on demand,
 * using the component, qualifier and parameters captured at construction.
 */
package com.draratia.peaceofmind.patient.fragment

import android.content.ComponentCallbacks

import com.draratia.peaceofmind.patient.repositories.SendBirdChatRepository

import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Lazily resolves the SendBirdChatRepository instance from the component's Koin scope
class CaregiversFragmentSendBirdChatRepositoryProvider(private val callbacks: ComponentCallbacks,
        private val qualifier: Qualifier?, private val parameters: ParametersDefinition?) :
        () -> SendBirdChatRepository
{
    override fun invoke(): SendBirdChatRepository
    {
        // Koin throws if the scope has no definition matching the class and qualifier.
        return callbacks.getKoinScope().get(SendBirdChatRepository::class, qualifier, parameters)
    }
}
