/*
 * Handles SendBird push traffic arriving through Firebase messaging. New tokens are cached and
 * registered with SendBird for the current user. Incoming messages carrying a "sendbird" payload
 * are parsed, marked delivered and shown as a notification that opens MainActivity on the
 * message's channel. The cached token is shared with getPushToken, which returns it directly or
 * fetches one through SendBirdPushHelper.
 */
package com.draratia.peaceofmind.patient.sensorhw

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.activity.MainActivity
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.RemoteMessage
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.SendBirdPushHandler
import com.sendbird.android.SendBirdPushHelper

import java.util.concurrent.atomic.AtomicReference

import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * [FirebaseMessagingService] receives corresponding push notification for the registered push events.
 */
class FirebaseMessagingService : SendBirdPushHandler(), KoinComponent {
    /**
     * Written by onNewToken and by a successful fetch in getPushToken; empty until one of them
     * runs.
     */
    private val pushToken = AtomicReference<String>()
    private val appLogger: AppLogger by inject()

    /**
     * Receives the token and a SendBirdException that is null on success.
     */
    interface ITokenResult {
        fun onPushTokenReceived(pushToken: String, e: SendBirdException?)
    }

    /**
     * Called when a new push token is generated; stores it and registers it with SendBird
     * for the current user.
     */
    override fun onNewToken(token: String) {
        appLogger.i(LOG_TAG, "SBDM: onNewToken")
        try {
            pushToken.set(token)
            // The registration outcome is only logged; an error or a PENDING status leaves the
            // token cached locally with no retry here.
            SendBird.registerPushTokenForCurrentUser(token) { status, e ->
                if (e != null) {
                    appLogger.w(LOG_TAG, "SBDM: error happened when registering token for sendbird = $e")
                }
                if (status == SendBird.PushTokenRegistrationStatus.PENDING) {
                    appLogger.d(LOG_TAG, "SBDM: pending token registration sendbird!")
                }
            }
        } catch (e: JSONException) {
            appLogger.e(LOG_TAG, "SBDM: could not register new token error = $e")
            Firebase.crashlytics.recordException(e)
        }
    }

    override fun onMessageReceived(context: Context?, remoteMessage: RemoteMessage) {
        appLogger.d(LOG_TAG, "SBDM: new notification received for send bird chat")
        try {
            // Messages without the "sendbird" key are ignored. A malformed payload makes the
            // JSONObject constructor throw, and missing fields make sendNotification throw; both
            // JSONExceptions are logged and recorded here.
            if (remoteMessage.data.containsKey("sendbird")) {
                val sendBird = JSONObject((remoteMessage.data["sendbird"])!!)

                SendBird.markAsDelivered(remoteMessage.data)

                sendNotification(context!!, sendBird)
            }
        } catch (e: JSONException) {
            appLogger.e(LOG_TAG, "SBDM: could not parse Json  error = $e")
            Firebase.crashlytics.recordException(e)
        }
    }

    companion object {
        /**
         * Sent as the "messageType" extra on the notification's intent.
         */
        const val CHAT_MESSAGE_NOTIFICATION = "chatMessage"
    }

    /**
     * This function shows push notification.
     * The packages required to generate push notification are android.app.Notification
     * and androidx.core.app.NotificationCompat.
     *
     * @param context (Context)
     * @param sendBird (JsonObject) Push messages received
     *
     */

    @Throws(JSONException::class)
    fun sendNotification(context: Context, sendBird: JSONObject) {
        appLogger.d(LOG_TAG, "SBDM: semding pushNotification")

        val message = sendBird.getString("message");
        val channel_url =
            sendBird.getJSONObject("channel").getString("channel_url");

        val sender = sendBird.getJSONObject("sender");
        val sender_id = sender.getString("id");

        // Drops the first four characters of the sender id to form the title, e.g. "abcd42"
        // becomes "42"; an id shorter than four characters makes removeRange throw.
        val sender_name = sender_id.removeRange(0,4).toString()

        // The same fixed id is used to create the channel and to build the notification; creating
        // a channel that already exists does not add a second one.
        val channelId = "CHANNEL_ID"

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName: CharSequence = "CHANNEL_NAME"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val notificationChannel = NotificationChannel(channelId, channelName, importance)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val intent = MainActivity.newRedirectToChannelIntent(context, channel_url)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        intent.putExtra("messageType", CHAT_MESSAGE_NOTIFICATION)

        // With request code 0 and FLAG_UPDATE_CURRENT, a new notification's PendingIntent replaces
        // the extras of the previous matching one. Android 12 and later require an explicit
        // mutability flag, hence FLAG_MUTABLE there.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0 /* Request code */, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        )

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_push_notification)
            .setColor(ContextCompat.getColor(context, R.color.white))
            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_push_notification))
            .setContentTitle(sender_name)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)
        notificationBuilder.setContentText(message)
        // Notification id 0 is fixed, so each new chat message replaces the one already shown
        // instead of stacking.
        notificationManager.notify(0, notificationBuilder.build())
    }

    /**
     * Gets push token that was registered from FCM SDK. If it is empty, the token will be retrieved by calling a FGM function.
     */
    fun getPushToken(listener: ITokenResult?) {
        val pushToken = this.pushToken.get()
        // A cached token skips the fetch and is reported with no error.
        if (!TextUtils.isEmpty(pushToken)) {
            listener?.onPushTokenReceived(pushToken, null)
            return
        }
        SendBirdPushHelper.getPushToken { pushToken1: String, e: SendBirdException? ->
            appLogger.d(LOG_TAG, "SBDM: FCM token received")
            listener?.onPushTokenReceived(pushToken1, e)
            // The listener is called even on failure, but only a successful token is cached.
            if (e == null) {
                this.pushToken.set(pushToken1)
            }
        }
    }


    override fun isUniquePushToken(): Boolean {
        return false
    }

}
