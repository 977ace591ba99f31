/*
 * Koin definition that constructs a new AppReadWriteLock and takes no dependencies from the
 * container.
 */
package com.draratia.peaceofmind.patient

import com.draratia.peaceofmind.sharedlibrary.utils.AppReadWriteLock
import org.koin.core.definition.Definition

internal val AppReadWriteLockDefinition: Definition<AppReadWriteLock> = { AppReadWriteLock() }
