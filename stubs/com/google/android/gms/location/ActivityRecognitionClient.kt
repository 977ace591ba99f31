// Stand-in for com.google.android.gms.location.ActivityRecognitionClient (play-services-location, not on the class
// path: activity recognition runs inside Google Play services on a phone, which no machine here has). It keeps each
// registered PendingIntent with its request, per application; deliver() is what Play services would do when it
// detects transitions: it sends the requested ones through every kept PendingIntent, so they reach the app's
// receiver. Only the members the app calls, plus deliver() for a test or a run.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.WeakHashMap

class ActivityRecognitionClient(private val context: Context) {

    fun requestActivityTransitionUpdates(request: ActivityTransitionRequest, pendingIntent: PendingIntent): Task<Void> {
        synchronized(registrations) { registrationsOf(context)[pendingIntent] = request }
        return Tasks.forResult(null)
    }

    fun removeActivityTransitionUpdates(pendingIntent: PendingIntent): Task<Void> {
        synchronized(registrations) { registrationsOf(context).remove(pendingIntent) }
        return Tasks.forResult(null)
    }

    companion object {
        private val registrations = WeakHashMap<Context, MutableMap<PendingIntent, ActivityTransitionRequest>>()

        private fun registrationsOf(context: Context) =
            registrations.getOrPut(context.applicationContext) { LinkedHashMap() }

        /** Sends each registration the events of [result] it asked for; returns how many PendingIntents were sent. */
        @JvmStatic
        fun deliver(context: Context, result: ActivityTransitionResult): Int {
            val kept = synchronized(registrations) { registrationsOf(context).toMap() }
            var sent = 0
            for ((pendingIntent, request) in kept) {
                val events = result.transitionEvents.filter { event ->
                    request.transitions.any {
                        it.activityType == event.activityType && it.transitionType == event.transitionType
                    }
                }
                if (events.isEmpty()) continue
                pendingIntent.send(context, 0, ActivityTransitionResult(events).putInto(Intent()))
                sent++
            }
            return sent
        }
    }
}
