/*
 * Tracks when the device's screen turns on and off and folds each change into per-day counters in
 * AppPreferences. Construction seeds an in-memory history from the current display states. Once
 * registerScreenReceiver is called, screen on and off broadcasts append further entries through
 * addScreenTransitionEvent. Each new entry is first compared with the last entry already held, to
 * count the transition and, if the screen had been on, to add the elapsed minutes of use. The
 * history is a capped list read by other callers, and every access to it goes through
 * readWriteLock.
 */
package com.draratia.peaceofmind.patient.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.display.DisplayManager
import android.view.Display
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.AppPreferences.Companion.PREF_KEY_CURRENT_SCREEN_TRANSITION_KEY
import com.draratia.peaceofmind.patient.util.AppPreferences.Companion.PREF_KEY_CURRENT_SCREEN_USE_KEY
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.AppReadWriteLock
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.ZonedDateTime.now

class ScreenReceiver() : BroadcastReceiver(), KoinComponent {

    private val appLogger: AppLogger by inject()
    private val context: Context by inject()
    private val prefs: AppPreferences by inject()
    private val readWriteLock: AppReadWriteLock by inject()

    var registered: Boolean = false

    private val _screenTransitions:MutableList<ScreenTransition> = mutableListOf()
    /**
     * Returns a copy taken under the read lock, so callers can iterate it while broadcasts keep
     * appending.
     */
    val screenTransitions: List<ScreenTransition>
        get()= readWriteLock.enterReadNonNull {_screenTransitions.toList()}

    /**
     * Trimming happens before the add and only when the size already exceeds this, so the list
     * settles at 501 entries: at 501, one is dropped to make 500, then the new entry makes 501
     * again.
     */
    private val BUFFER_MAXIMUM_SIZE = 500

    data class ScreenTransition(val isScreenOn: Boolean, val transitionTime: ZonedDateTime = now(Clock.systemDefaultZone()))

    init {
        appLogger.v(LOG_TAG, "Init in ScreenReceiver")
        // Initializing the screen transitions
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // if any of the screens is not on, start with an "off" transition
        val displays = displayManager.displays
        /**
         * One display that is not fully on, such as off or dozing, is enough to seed an off entry,
         * and the break keeps it to a single entry.
         */
        for (display in displays) {
            if(display.state != Display.STATE_ON){
                appLogger.d(LOG_TAG,"One of the screens is initially off")
                addScreenTransitionEvent(ScreenTransition(false))
                break
            }
        }
        /**
         * Seeds an on entry only when no off entry was added, and a null lock result counts as
         * empty, so the history holds at least one entry after construction. Because the list was
         * empty, neither seed reaches onScreenTransitionEvent, and no counters change.
         */
        if(readWriteLock.enterRead { _screenTransitions.isEmpty() }?:true)
        {
            appLogger.d(LOG_TAG,"The screen is initially on")
            addScreenTransitionEvent(ScreenTransition(true))
        }

    }

    val isScreenOn: Boolean
        get() {
            val size = readWriteLock.enterRead { _screenTransitions.size }
            if(size == 0) return true
            return getLastTransitionFromTheList().isScreenOn
        }

    val timeScreenWasLastOn: ZonedDateTime
        get() {
            // While the screen is on, the answer is the current time; otherwise it is the time the
            // latest off entry was recorded.
            if (getLastTransitionFromTheList().isScreenOn) {
                return now(Clock.systemDefaultZone())
            }
            return getLastTransitionFromTheList().transitionTime
        }
    private fun addScreenTransitionEvent(event: ScreenTransition)
    {
        val size = readWriteLock.enterRead { _screenTransitions.size }?:0

        if(size > 0){
            // The last entry is read before the new one is appended, so the counters compare
            // against the prior state.
            onScreenTransitionEvent(event, getLastTransitionFromTheList())
        }

        if(size>BUFFER_MAXIMUM_SIZE){
            removeFirstTransitionFromTheList()
        }
        addTransitionToTheList(event)
    }

    private fun getLastTransitionFromTheList():ScreenTransition= readWriteLock.enterRead {
                appLogger.v(LOG_TAG, "getLastTransitionFromTheList with size "+_screenTransitions.size)
                _screenTransitions.last()
    }!!

    private fun  removeFirstTransitionFromTheList()= readWriteLock.enterWrite {
                appLogger.v(LOG_TAG, "removeFirstTransitionFromTheList with size "+_screenTransitions.size)
                 _screenTransitions.removeAt(0)
    }

    private fun addTransitionToTheList(event: ScreenTransition)= readWriteLock.enterWrite {
                appLogger.v(LOG_TAG, "addTransitionToTheList with size "+_screenTransitions.size)
                 _screenTransitions.add(event)
    }


    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action == Intent.ACTION_SCREEN_ON) {
            appLogger.i(LOG_TAG, "Screen ON")
            addScreenTransitionEvent(ScreenTransition(true))
        } else if (intent.action == Intent.ACTION_SCREEN_OFF) {
            appLogger.i(LOG_TAG, "Screen OFF")
            addScreenTransitionEvent(ScreenTransition(false))
        }
    }


    private fun onScreenTransitionEvent(currentState: ScreenTransition, previousState: ScreenTransition) {
        appLogger.v(LOG_TAG, "Processing screen transition from $previousState to $currentState")
        val timeDuration: Duration = Duration.between(previousState.transitionTime, currentState.transitionTime)
        // toMinutes truncates, so an on period from 10:00:00 to 10:07:50 adds 7 minutes, and a
        // period under one minute adds nothing.
        val minutesDuration = timeDuration.toMinutes()
        // Both keys come from the new entry's day of month, so a span crossing midnight is
        // credited wholly to the later day.
        val screenTransitionKey = PREF_KEY_CURRENT_SCREEN_TRANSITION_KEY(currentState.transitionTime.dayOfMonth)
        val screenUsageKey = PREF_KEY_CURRENT_SCREEN_USE_KEY(currentState.transitionTime.dayOfMonth)
        val existingScreenTransactionCount = prefs.getScreenTransitionCount(screenTransitionKey)
        val existingScreenUsageCount = prefs.getScreenUseCount(screenUsageKey)
        prefs.saveScreenTransitionState(screenTransitionKey, existingScreenTransactionCount + 1) //Saving the screen transition
        // Only time spent on counts as usage; an off-to-on change still increments the transition
        // count above.
        if (previousState.isScreenOn) {
            prefs.saveScreenUsage(screenUsageKey, existingScreenUsageCount + minutesDuration.toInt())
        }
    }

    fun registerScreenReceiver() {
        // The flag stops this receiver from being registered twice with the injected context.
        if (!registered) {
            // Register for screen transition events
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_ON)
            filter.addAction(Intent.ACTION_SCREEN_OFF)
            context.registerReceiver(this, filter)
            registered = true
        }
    }

    fun unRegisterScreenReceiver() {
        // unregisterReceiver throws for a receiver that is not registered, so the flag guards the
        // call.
        if (registered) {
            // Remove the receiver registration
            context.unregisterReceiver(this)
            registered = false
        }
    }

}
