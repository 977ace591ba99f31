/*
 * Wraps a ReentrantReadWriteLock so blocks run under shared read access or exclusive write access,
 * releasing the lock in finally even when the block throws. The blocking variants wait; the try
 * variants give up at once, returning a default value or false without running the block.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

import org.koin.core.component.KoinComponent
import java.util.concurrent.locks.ReentrantReadWriteLock

class AppReadWriteLock: KoinComponent {
    private var lock = ReentrantReadWriteLock()
    private val writeLock = lock.writeLock()
    private val readLock = lock.readLock()

    /**
     * Several readers may run together; a thread still holding the read lock that calls enterWrite
     * blocks forever, because read locks cannot be upgraded.
     */
    fun <T : Any?> enterRead(block: () -> T): T {
        readLock.lock()
        try {
            return block()
        } finally {
            readLock.unlock()
        }
    }

    fun <T: Any> enterReadNonNull(block: () -> T): T
    {
        readLock.lock()
        try {
            return block()
        } finally {
            readLock.unlock()
        }
    }

    fun enterWrite(block: () -> Unit): Any {
        writeLock.lock()
        try {
            block()
        } finally {
            writeLock.unlock()
        }
        return Unit
    }

    fun <T : Any?> tryEnterRead(defaultValue: T, block: () -> T): T {
        return if (!readLock.tryLock())
            defaultValue
        else
            try {
                block()
            } finally {
                readLock.unlock()
            }
    }

    fun tryEnterWrite(block: () -> Unit): Boolean {
        if (!writeLock.tryLock())
            return false

        try {
            block()
        } finally {
            writeLock.unlock()
        }
        return true
    }
}
