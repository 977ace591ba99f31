/*
 * Extension helpers on Play Services' ActivityTransitionEvent that map its activity type to
 * UserActivityType, mark walking or running as active, and measure the seconds since the event.
 */
@file:JvmName("MsgProviderActivityKt")

package com.draratia.peaceofmind.patient.providers

import android.os.SystemClock
import com.draratia.peaceofmind.sharedlibrary.messages.UserActivityType
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.DetectedActivity

/**
 * Any type other than these four, such as ON_BICYCLE, throws, so callers must pass only events of
 * the requested types.
 */
fun ActivityTransitionEvent.getUserActivityType() : UserActivityType = when(activityType){
    DetectedActivity.IN_VEHICLE -> UserActivityType.InVehicle
    DetectedActivity.WALKING -> UserActivityType.Walking
    DetectedActivity.RUNNING -> UserActivityType.Running
    DetectedActivity.STILL -> UserActivityType.Idle
    else -> throw UnsupportedOperationException("Not a supported activity type.")
}

fun ActivityTransitionEvent.isActive() = if(activityType == DetectedActivity.WALKING) true
        else if(activityType == DetectedActivity.RUNNING) true
        else false

/**
 * Uses the same uptime clock as the event's timestamp, so time spent in deep sleep is counted.
 */
fun ActivityTransitionEvent.secondsElapsed() : Double {
    return (SystemClock.elapsedRealtimeNanos() - elapsedRealTimeNanos).toDouble() / 1_000_000_000
}
