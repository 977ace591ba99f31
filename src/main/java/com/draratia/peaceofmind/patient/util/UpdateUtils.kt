package com.draratia.peaceofmind.patient.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.activity.MainActivity
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig

/**
 * Checks whether an app update is available and notifies the user about it
 */
class UpdateUtils(private val context: Context,
                  private val pmRemoteConfig: PMRemoteConfig) {

    /**
     * The channel is registered once, the first time a notification is built, and the same ID is
     * reused afterwards.
     */
    private val notificationChannel: String by lazy {
        createNotificationChannel()
    }

    // 1282 is the version code of this build
    fun doesPatientNeedUpdate(): Boolean {
        // A strict comparison is used, so a remote value of 1283 forces an update while 1282 does
        // not.
        return 1282 < pmRemoteConfig.getUpdateVersionForcePatient()
    }
    fun doesPatientRecommendUpdate(): Boolean {
        return 1282 < pmRemoteConfig.getUpdateVersionRecommendPatient()
    }

    fun launchUpdate () {
        val storeUri = "http://play.google.com/store/apps/details?id=com.draratia.peaceofmind.patient"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(storeUri))
        // This is required because the context may not be an Activity, and starting one from
        // outside an Activity needs a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    fun isThereAnUpdate(): Boolean {
        return doesPatientNeedUpdate() || doesPatientRecommendUpdate()
    }

    fun notifyAboutUpdate(forceUpdate: Boolean) {
        val intent = Intent(context, MainActivity::class.java).apply {
            // Together with NEW_TASK, CLEAR_TASK drops the existing back stack so MainActivity
            // starts as the only entry.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // API 31 and higher require an explicit mutability flag, and older levels accept 0.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }
        val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, intent, flag)

        val builder = NotificationCompat.Builder(context, notificationChannel)
            .setSmallIcon(R.drawable.ic_stat_update)
            .setContentTitle(context.getString(R.string.update_activity_alert_title))
            .setContentText(context.getString(if (forceUpdate) R.string.update_activity_force_update_message else R.string.update_activity_recommend_update_message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setStyle(NotificationCompat.BigTextStyle())
            // Set the intent that will fire when the user taps the notification
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        val notification = builder.build()
        // A fixed ID makes each call replace the earlier update notification instead of adding
        // another one.
        val notificationId = 7409

        with(NotificationManagerCompat.from(context)) {
            // notificationId is a unique int for each notification that you must define
            notify(notificationId, notification)
        }
    }

    /**
     * These updates are system level and only available on API 26 and higher.
     * On lower API levels the channel name is returned but does nothing
     */
    private fun createNotificationChannel(): String {
        val channelId = "PatientUpdateNotification"

        // Notification channels exist only from API 26. Registering the same ID again updates the
        // name and description but not the importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.getString(R.string.update_channel_name)
            val descriptionText = context.getString(R.string.update_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
        return channelId
    }
}
