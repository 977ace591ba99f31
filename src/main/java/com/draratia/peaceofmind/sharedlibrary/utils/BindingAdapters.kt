/*
 * Holds a logger injected lazily through Koin in a companion object, nothing else.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class BindingAdapters {
    companion object: KoinComponent {
        private val appLogger: AppLogger by inject()
    }
}
