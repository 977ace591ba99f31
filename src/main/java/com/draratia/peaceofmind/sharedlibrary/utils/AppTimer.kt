/*
 * Schedules a callback on a main-looper Handler, starting as soon as it is constructed, and for
 * periodic timers reposts itself before each callback. mRunning is the one flag every path reads:
 * pause clears it and removes the queued runnable, startTimer sets it and posts, and the runnable
 * does nothing once it is cleared.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

import android.os.Handler
import android.os.Looper
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Represents timer with timeout and support of periodic calls, when callback will be
 * called periodically.
 * The timer starts immediately upon creation, using initialTimeoutMS for the first call
 * and timeoutMS for the following periodic calls.
 * Note:
 *  - To check the status of timer, call isRunning
 *  - Timeouts are in milliseconds
 *  - Callback invoked on main thread
 */

class AppTimer(private val initialTimeoutMS: Long = 0,
                private val timeoutMS: Long,
                private val isPeriodic: Boolean = false,
                private val callback: () -> Unit
               ) : KoinComponent {
    private var mRunning = false
    private val appLogger: AppLogger by inject()
    private val mHandler =
        Handler(Looper.getMainLooper())

    /**
     * Reposting before invoking callback lets the callback stop or reset the timer and have that
     * win; a one-shot timer clears mRunning first, so isRunning is false inside the callback.
     */
    private val myRunnable = Runnable {
        if (mRunning) {
            appLogger.v(LOG_TAG, "Timer $this callback called")
            if (isPeriodic) {
                pause(true)
                startTimer(false)
            }
            else
                mRunning = false
            callback.invoke()
        }
    }

    /**
     * Uses the same delay for the first and later calls.
     */
    constructor(timeoutMS: Long, isPeriodic: Boolean = false, callback: () -> Unit): this(timeoutMS, timeoutMS, isPeriodic, callback)

    init {
        if (timeoutMS < 0)
            throw IllegalArgumentException("Timer timeout cannot be a negative number, " +
                "found $timeoutMS")
        if (initialTimeoutMS < 0)
            throw IllegalArgumentException("Timer initial timeout cannot be a negative number, " +
                "found $initialTimeoutMS")

        // Even with a zero initial timeout, the callback runs on a later main-loop pass, never
        // inside the constructor.
        startTimer(true)
    }

    private fun startTimer(useFirstTimeout: Boolean, doNotLog: Boolean = false) {
        mRunning = true
        if (!doNotLog)
            appLogger.v(LOG_TAG, "Timer $this started with useFirstTimeout:$useFirstTimeout")
        mHandler.postDelayed(myRunnable, (if (useFirstTimeout) initialTimeoutMS else timeoutMS))
    }

    fun pause(doNotLog: Boolean = false) {
        if (mRunning) {
            if (!doNotLog)
                appLogger.v(LOG_TAG, "Timer $this paused")
            mRunning = false
            mHandler.removeCallbacks(myRunnable)
        }
    }

    fun stop(doNotLog: Boolean = false) {
        pause(doNotLog)
    }

    /**
     * Does nothing while running; by default the restart waits initialTimeoutMS.
     */
    fun resume(useFirstTimeout: Boolean = true, doNotLog: Boolean = false) {
        if (!mRunning) {
            if (!doNotLog)
                appLogger.v(LOG_TAG, "Timer $this resumed with useFirstTimeout:$useFirstTimeout")
            startTimer(useFirstTimeout, doNotLog = true)
        }
    }

    /**
     * Unlike resume, always restarts the countdown, discarding time already elapsed.
     */
    fun reset(useFirstTimeout: Boolean = true) {
        appLogger.v(LOG_TAG, "Timer $this reset with useFirstTimeout:$useFirstTimeout")
        pause(doNotLog = true)
        resume(useFirstTimeout, doNotLog = true)
    }

    val isRunning: Boolean
        get() = mRunning

    override fun toString(): String {
        // identityHashCode tells timer instances apart in log lines.
        return "AppTimer(${System.identityHashCode(this)}, initialTimeoutMS=$initialTimeoutMS, timeoutMS=$timeoutMS, isPeriodic=$isPeriodic, mRunning=$mRunning)"
    }
}
