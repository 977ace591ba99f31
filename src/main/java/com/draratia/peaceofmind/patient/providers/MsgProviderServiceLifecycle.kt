/*
 * Records each service start or stop as a message sent right away, and keeps per-day totals of
 * minutes spent reporting and not reporting, plus a transition count, in preferences.
 * onServiceLifecycleChanged is the entry point. It queues the message, passes the new and previous
 * transitions to logServiceLifecycleChanged, then stores the new one in a capped in-memory list
 * and in preferences, so a recreated instance can still find its previous state. Totals are keyed
 * by day of month, and the yesterday getters read the same keys for the previous day.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context

import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageServiceLifecycle
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.Urgency
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.toZonedDateTime

import org.threeten.bp.Duration
import org.threeten.bp.ZonedDateTime

class MsgProviderServiceLifecycle(context: Context,
                                  messageScheduler: PatientMessageScheduler,
                                  private val appLogger: AppLogger,
                                  private val prefs: AppPreferences) : MsgProviderBase(context, messageScheduler) {

    /**
     * Only the last element is ever read, as the previous transition; the list is empty after
     * construction, which is when the saved preference is used instead.
     */
    private val serviceLifecycleQueue: MutableList<DataMessageServiceLifecycle> = mutableListOf()

    fun onServiceLifecycleChanged(starting: Boolean, stopping: Boolean) {
        // Exactly one flag must be true; both or neither throws IllegalStateException before
        // anything is queued or saved.
        check(starting != stopping)
        val newMsgServiceStateChanged = DataMessageServiceLifecycle(starting, stopping)
        newMsgServiceStateChanged.urgency = Urgency.SendNow
        super.attemptAddMessageToQueue(newMsgServiceStateChanged)

        // Read the previous state before appending the new one at the end. A recreated provider
        // starts with an empty queue, so the last transition saved in preferences is the previous.
        if (serviceLifecycleQueue.size >= 1) {
            val prevState = serviceLifecycleQueue.last()
            logServiceLifecycleChanged(newMsgServiceStateChanged, prevState)
        } else {
            logServiceLifecycleChanged(newMsgServiceStateChanged, prefs.loadLastServiceLifecycle())
        }
        serviceLifecycleQueue.add(newMsgServiceStateChanged)
        prefs.saveLastServiceLifecycle(newMsgServiceStateChanged)
        // The size check runs after adding, so the list reaches 50 and drops back to 49 on each
        // call once it is full.
        if (serviceLifecycleQueue.size >= 50) { // remove the oldest item from the queue
            serviceLifecycleQueue.removeAt(0)
        }
    }

    /**
     * Every timeGenerated is dereferenced with !!, so a message without one throws
     * NullPointerException here.
     */
    private fun logServiceLifecycleChanged(currentState: DataMessageServiceLifecycle, previousState: DataMessageServiceLifecycle?) {
        // Minutes of the previous state that fall on the current day. On the same day, 20:00 to
        // 22:00 gives 120. With no previous state, or one from an earlier day, the count starts at
        // today's midnight, so a transition at 06:30 gives 390. Only the day-of-month numbers are
        // compared.
        val minutesSincePreviousTransition = when {
            // make sure the date is the same,
            previousState != null && previousState.timeGenerated!!.toZonedDateTime().dayOfMonth == currentState.timeGenerated!!.toZonedDateTime().dayOfMonth -> {
                Duration.between(previousState.timeGenerated!!.toZonedDateTime(), currentState.timeGenerated!!.toZonedDateTime()).toMinutes()
            }
            // otherwise: uses the current transition time extracted from todays midnight til its time.
            else -> Duration.between(ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0),
                    currentState.timeGenerated!!.toZonedDateTime()).toMinutes()
        }.toInt()

        // Keys use only the day of month, so the same three entries are read and added to for that
        // day number in every month.
        val preferenceKeyTransitionTotal = AppPreferences.PREF_KEY_LIFECYCLE_TRANSITIONS_TOTAL(currentState.timeGenerated!!.toZonedDateTime().dayOfMonth)
        val preferenceKeyReportTotal = AppPreferences.PREF_KEY_LIFECYCLE_REPORTING(currentState.timeGenerated!!.toZonedDateTime().dayOfMonth)
        val preferenceKeyNotReportTotal = AppPreferences.PREF_KEY_LIFECYCLE_NOT_REPORTING(currentState.timeGenerated!!.toZonedDateTime().dayOfMonth)
        var transitionTotalCurDay = prefs.getLifcycleTransitionCount(preferenceKeyTransitionTotal)
        var reportMinutesTotalCurDay = prefs.getReportedMinutesTotal(preferenceKeyReportTotal)
        var notReportMinutesTotalCurDay = prefs.getNotReportedMinutesTotal(preferenceKeyNotReportTotal)

        // Update the minutes for the previous state recorded.
        val currentTimeMinutes = Duration.between(currentState.timeGenerated!!.toZonedDateTime(),
                ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0).plusDays(1)).toMinutes().toInt()
        // Each state was credited in advance with its minutes until tonight's midnight. Take that
        // credit back now that the state has ended. A state from an earlier day was credited to that day's key.
        if (previousState != null && previousState.timeGenerated!!.toZonedDateTime().dayOfMonth == currentState.timeGenerated!!.toZonedDateTime().dayOfMonth) {
            val prevTimeMinutes = Duration.between(previousState.timeGenerated!!.toZonedDateTime(),
                    ZonedDateTime.now().withHour(0).withMinute(0).withSecond(0).plusDays(1)).toMinutes().toInt()
            // Example: a start at 20:00 was credited 240 minutes to midnight. A stop at 22:00
            // takes those 240 back here, and the 120 that actually passed are added below, leaving
            // 120 reporting minutes. The stop itself is then credited 120 not-reporting minutes
            // until midnight.
            if (previousState.mServiceStarting) {
                reportMinutesTotalCurDay -= prevTimeMinutes
            } else if (previousState.mServiceStopping) {
                notReportMinutesTotalCurDay -= prevTimeMinutes
            }
        }

        // Update the current day's minute total based on the previous status.
        if (previousState != null && previousState.mServiceStarting) {
            // With no previous state, neither branch applies, and only the current state's advance
            // credit is added.
            reportMinutesTotalCurDay += minutesSincePreviousTransition
        } else if (previousState != null && previousState.mServiceStopping) {
            notReportMinutesTotalCurDay += minutesSincePreviousTransition
        }

        // Now update for the current state recorded.
        if (currentState.mServiceStarting) {
            // The credit runs to the midnight after the present clock, not after timeGenerated, so
            // it matches only when the transition is stamped today.
            reportMinutesTotalCurDay += currentTimeMinutes
        } else if (currentState.mServiceStopping) {
            notReportMinutesTotalCurDay += currentTimeMinutes
        }
        prefs.saveFinalReportingMinutes(preferenceKeyReportTotal, reportMinutesTotalCurDay)
        prefs.saveNotReportingMinutes(preferenceKeyNotReportTotal, notReportMinutesTotalCurDay)
        // The count goes up once per call, including the first call with no previous state.
        prefs.saveLifeCycleTransitionCount(preferenceKeyTransitionTotal, transitionTotalCurDay + 1) // +1 for current transition.
    }

    /**
     * Yesterday comes from the current clock, so this reads the key that transitions on
     * yesterday's day number incremented once each.
     */
    fun getYesterdayLifecycleTransitionTotal(): Int {
        val oneDayAgo = ZonedDateTime.now().minusDays(1)
        val oneDayAgoStorePreferenceKeyTotal = AppPreferences.PREF_KEY_LIFECYCLE_TRANSITIONS_TOTAL(oneDayAgo.dayOfMonth)
        return prefs.getLifcycleTransitionCount(oneDayAgoStorePreferenceKeyTotal)
    }

    /**
     * This includes the advance credit of a state still open when yesterday ended, so it covers
     * time up to that midnight.
     */
    fun getYesterdayReportingMinutesTotal(): Int {
        val oneDayAgo = ZonedDateTime.now().minusDays(1)
        val oneDayAgoReportingPreferenceKeyTotal = AppPreferences.PREF_KEY_LIFECYCLE_REPORTING(oneDayAgo.dayOfMonth)
        return prefs.getReportedMinutesTotal(oneDayAgoReportingPreferenceKeyTotal)
    }

    fun getYesterdayNotReportingMinutesTotal(): Int {
        val oneDayAgo = ZonedDateTime.now().minusDays(1)
        val oneDayAgoNotReportingPreferenceKeyTotal = AppPreferences.PREF_KEY_LIFECYCLE_NOT_REPORTING(oneDayAgo.dayOfMonth)
        return prefs.getNotReportedMinutesTotal(oneDayAgoNotReportingPreferenceKeyTotal)
    }

    override fun getProviderType(): MessageProviderType {
        return MessageProviderType.ServiceLifecycleMessageProvider
    }

    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel {
        return SubscriptionLevel.membership_free
    }

    override fun providesMessageType(messageType: MessageType): Boolean {
        return messageType == MessageType.ServiceLifecycleMessage
    }

    /**
     * Lifecycle tracking happens only in onServiceLifecycleChanged, so this hook and the other
     * overrides below do nothing.
     */
    override fun serviceStarted() {
    }

    override fun serviceStopped() {
    }

    override fun onPrepareToSendMessage() {
    }

    override fun sentPushNotificationForMessageType(message: DataMessageBase) {
    }

    override fun cleanProviderData() {
    }

    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
    }

    override fun getProviderName(): String {
        return "Service Lifecycle message provider"
    }
}
