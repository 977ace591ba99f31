/*
 * Receives activity-recognition transitions from Google Play Services and turns the latest one
 * into an activity message for the provider pipeline. serviceStarted registers a broadcast
 * PendingIntent for ENTER and EXIT transitions of four activity types, and serviceStopped
 * unregisters that same intent. activityTransitionDetected and onDeviceNotWorn feed ENTER events
 * into activitiesQueue, with the newest last. onPrepareToSendMessage and onRefreshRequested read
 * the newest entry and enqueue a DataMessageActivity only when its type differs from
 * lastTransmittedActivity. sentPushNotificationForMessageType later turns such a message into a
 * notification title, body and icon name.
 */
package com.draratia.peaceofmind.patient.providers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageActivity
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.UserActivityType
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import org.koin.core.component.KoinComponent

/**
 * MsgProviderActivity.kt is different from other providers because it receives activity information from a dedicated
 * ActivityDetectionReceiver.
 */
class MsgProviderActivity(context: Context, messageScheduler: PatientMessageScheduler, private val appLogger: AppLogger)
    : MsgProviderBase(context, messageScheduler), KoinComponent {

    /**
     * Holds only ENTER events in arrival order, newest last, and is trimmed to the 300 most recent
     * by addActivityToInternalQueue.
     */
    val activitiesQueue = mutableListOf<ActivityTransitionEvent>()

    //maximum number of activities we will store before trimming the list.
    private val MAX_ACTIVITY_QUEUE_SIZE = 300

    //number of seconds we will take to report an activity after that activity is recognized
    private val SECONDS_DELAY_SEND = 60

    /**
     * Used both as the PendingIntent request code and as an extra on the broadcast intent.
     */
    val REQUEST_CODE_TRANSITIONS = 153

    /**
     * The last event handed to attemptAddMessageToQueue, used to suppress repeats of the same
     * activity type; it is null until the first send or after cleanProviderData.
     */
    private var lastTransmittedActivity : ActivityTransitionEvent? = null

    /**
     * Built once, so registration in serviceStarted and removal in removeTransitionUpdates use the
     * same PendingIntent, which is what lets the removal match the registration.
     */
    private val activityTransitionPendingIntent: PendingIntent by lazy {
       val intent = Intent(context, ActivityDetectionReceiver::class.java)
        intent.action = "com.draratia.peaceofmind.patient.ActivityDetectionReceiver"
       intent.putExtra("requestCode", REQUEST_CODE_TRANSITIONS)

       // From Android 12 a mutability flag is mandatory, and the intent must be mutable so Play
       // Services can attach the ActivityTransitionResult extras to it.
       val flags = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
           PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
       }else{
           PendingIntent.FLAG_UPDATE_CURRENT
       }
       PendingIntent.getBroadcast(context, REQUEST_CODE_TRANSITIONS, intent, flags)
    }

    /**
     * Returns Unknown for an empty queue; otherwise it maps the newest event, which throws for any
     * type outside the four that getUserActivityType supports.
     */
    val lastActivity
        get() = when(activitiesQueue.size){
            0 -> UserActivityType.Unknown
            else -> activitiesQueue.last().getUserActivityType()
        }

    override fun providesMessageType(messageType: MessageType): Boolean {
        return (messageType == MessageType.ActivityMessage)
    }

    override fun getProviderName() = "Activity message provider"
    override fun getProviderType() = MessageProviderType.ActivityMessageProvider

    //to be called by consumers of this class.
    override fun getProviderRequiredSubscriptionLevel() = SubscriptionLevel.membership_free

    /**
     * The registration runs asynchronously and its outcome is only logged, so a failed request
     * leaves the queue empty and no messages are sent.
     */
    override fun serviceStarted() {
        appLogger.i(LOG_TAG, "Activity recognition service started.")

        val client = ActivityRecognitionClient(context)
        val task = client.requestActivityTransitionUpdates(getActivityTransitionRequest(), activityTransitionPendingIntent)
        task .addOnCompleteListener { task ->
            if (task.isSuccessful) {
                appLogger.d(LOG_TAG, "MsgProviderActivity: requestActivityTransitionUpdates Succeeded")
            } else {
                appLogger.d(LOG_TAG, "MsgProviderActivity: requestActivityTransitionUpdates Failed")
            }
        }
    }

    override fun serviceStopped(){
        appLogger.i(LOG_TAG, "Activity recognition service stopped.")
        removeTransitionUpdates()
    }

    /**
     * The gates run in order: empty queue, rejection by the base class, a settling delay, and then
     * a duplicate check; only an event that passes all four is sent.
     */
    override fun onPrepareToSendMessage() {
        appLogger.d(LOG_TAG, "onPrepareToSendMessage")
        if(activitiesQueue.isEmpty()){
            appLogger.d(LOG_TAG, "Activity queue empty: not sending a message.")
            return
        }

        if(willMessageBeRejected(MessageType.ActivityMessage)){
            return
        }

        // The difference in nanoseconds divided by 1E9 gives seconds; for example, an event at 100
        // s of uptime checked at 130 s gives 30 s, which is under 60 and so is held back, while a
        // check at 170 s gives 70 s and passes.
        val elapsedSeconds = (SystemClock.elapsedRealtimeNanos() - activitiesQueue.last().elapsedRealTimeNanos) / 1E9
        if(elapsedSeconds < SECONDS_DELAY_SEND){
            appLogger.d(LOG_TAG, "Message is too fresh with elapsed time: $elapsedSeconds")
            return
        }

        val nextActivity = activitiesQueue.last().activityType
        // If WALKING was sent last and the newest event is still WALKING, nothing is sent; a newer
        // STILL would be sent and would become the new reference.
        if(lastTransmittedActivity != null && nextActivity == lastTransmittedActivity?.activityType){
            appLogger.d(LOG_TAG, "Not sending a message because there is nothing new to send.")
            return
        }

        // Recorded before the enqueue call, so later calls treat this activity type as already
        // sent.
        lastTransmittedActivity = activitiesQueue.last()

        appLogger.d(LOG_TAG, "Criteria cleared: sending latest activity.")
        super.attemptAddMessageToQueue(
            packageUserActivityIntoMessage(activitiesQueue.last().getUserActivityType())
        )
    }

    /**
     * Clearing both fields means the next event that arrives and clears the gates is sent even if
     * its type matches the one sent before.
     */
    override fun cleanProviderData() {
        lastTransmittedActivity = null
        activitiesQueue.clear()
    }

    /**
     * Unlike onPrepareToSendMessage, this path skips the rejection check and the 60-second delay
     * and applies only the duplicate check; the return inside let exits the whole method.
     */
    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
        activitiesQueue.lastOrNull()?.let {
            val nextActivity = activitiesQueue.last().activityType
            if(lastTransmittedActivity != null && nextActivity == lastTransmittedActivity?.activityType){
                appLogger.d(LOG_TAG, "Not sending a message because there is nothing new to send.")
                return
            }
            lastTransmittedActivity = it
            super.attemptAddMessageToQueue(
                packageUserActivityIntoMessage(it.getUserActivityType())
            )
        }
    }

    override fun sentPushNotificationForMessageType(message: DataMessageBase) {
        val msg = message as DataMessageActivity

        appLogger.d(LOG_TAG, "PNTC: prepare sending push notification from ${getProviderName()}")

        val title = context.getString(R.string.notification_activity_title_other)

        val body = when(msg.detectedActivity) {
            UserActivityType.InVehicle -> context.getString(R.string.notification_activity_body_vehicle)
            UserActivityType.Walking -> context.getString(R.string.notification_activity_body_walking)
            UserActivityType.Running -> context.getString(R.string.notification_activity_body_running)
            UserActivityType.Idle -> context.getString(R.string.notification_activity_body_idle)
            // Unknown shares the idle text and the chair icon below.
            UserActivityType.Unknown -> context.getString(R.string.notification_activity_body_idle)
            else -> throw IllegalStateException("This activity state should not be possible.")
        }

        val symbol = when(msg.detectedActivity){
            UserActivityType.InVehicle -> "ic_car"
            UserActivityType.Walking -> "ic_walking"
            UserActivityType.Running -> "ic_run"
            UserActivityType.Idle -> "ic_chair"
            UserActivityType.Unknown -> "ic_chair"
            else -> throw IllegalStateException("This activity state should not be possible.")
        }

        messageScheduler.sendAppropriatePushNotification(
            title,
            body,
            MessageType.ActivityMessage,
            symbol,
            message.messageId)
    }


    /**
     * Each event goes through the ENTER filter, so EXIT events in the result are dropped.
     */
    fun activityTransitionDetected(activityTransitionResult: ActivityTransitionResult){
        appLogger.d(LOG_TAG, "ActivityTransitionDetected called with ${activityTransitionResult.transitionEvents.size} events")
        activityTransitionResult.transitionEvents.forEach {
            addActivityToInternalQueue(it)
        }
    }

    /**
     * Acts only when the newest queued event is WALKING or RUNNING, and does nothing on an empty
     * queue.
     */
    fun onDeviceNotWorn(){
        activitiesQueue.lastOrNull()?.let {
            if(it.isActive()) {
                // The transition type 0 makes the event an ENTER so it passes the filter in
                // addActivityToInternalQueue, and its timestamp of now restarts the 60-second
                // delay.
                val activity = ActivityTransitionEvent(DetectedActivity.STILL, 0, SystemClock.elapsedRealtimeNanos())
                appLogger.d(LOG_TAG, "Adding an inactivity message because we have detected that device is not worn")
                addActivityToInternalQueue(activity)
            }
        }
    }

    private fun addActivityToInternalQueue(activity : ActivityTransitionEvent){
        //record every ENTER transition
        if(activity.transitionType == 0 ){
            appLogger.d(LOG_TAG, "Adding an inactivity message to queue: ${activity.getUserActivityType().name}")
            activitiesQueue.add(activity)
        }

        // Drops the oldest events first; adding a 301st event removes the one at index 0.
        while (activitiesQueue.size > MAX_ACTIVITY_QUEUE_SIZE) {
            activitiesQueue.removeAt(0)
        }
    }

    private fun removeTransitionUpdates() {
        val activityRecognitionClient = ActivityRecognitionClient(context)
        activityRecognitionClient.removeActivityTransitionUpdates(activityTransitionPendingIntent)
    }

    private fun packageUserActivityIntoMessage(userActivity: UserActivityType) : DataMessageActivity {
        appLogger.d(LOG_TAG, "Collecting recent user activity into an ActivityMessage.")
        return DataMessageActivity(userActivity)
    }

    private fun getActivityTransitionRequest() : ActivityTransitionRequest{
        //NOTE: we are only recording ENTERs, not EXITs.
        val transitions : MutableList<ActivityTransition> = mutableListOf()
        // Only these four types are requested, which keeps queued events within what
        // getUserActivityType can map.
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.IN_VEHICLE).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.WALKING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.WALKING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.RUNNING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.RUNNING).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.STILL).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build())
        transitions.add(ActivityTransition.Builder().setActivityType(DetectedActivity.STILL).setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build())
        return ActivityTransitionRequest(transitions)
    }

}
