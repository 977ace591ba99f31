/*
 * Runs a foreground service that stays alive while the patient has paired caregivers, holding a
 * partial wake lock and an ongoing notification whose action button stops or restarts it. The
 * companion object is the control surface: startBackgroundService and stopBackgroundService check
 * two shared AtomicBoolean flags, send start or exit intents, and pass a sign-out request to the
 * running instance. onCreate and onStartCommand both check for caregivers; without any, the
 * service stops and sends the user back into the app through an activity or a notification. With
 * caregivers, doOnCreateActions notifies the message provider, the scheduler, the screen receiver
 * and the event bus, and onDestroy undoes the same steps. When a sign-out was requested, onDestroy
 * ends with it, on the application scope.
 */
package com.draratia.peaceofmind.patient.coreservice

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.draratia.peaceofmind.patient.PatientApplication
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.activity.IntroActivity
import com.draratia.peaceofmind.patient.activity.LoginActivity
import com.draratia.peaceofmind.patient.activity.PermissionsActivity
import com.draratia.peaceofmind.patient.backend.BackendHelper
import com.draratia.peaceofmind.patient.providers.MsgProviderServiceLifecycle
import com.draratia.peaceofmind.patient.receivers.ScreenReceiver
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.statemachine.PMEvent
import com.draratia.peaceofmind.patient.statemachine.PMStateMachine
import com.draratia.peaceofmind.sharedlibrary.login.FirebaseUIManager
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.AppTimer
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMAnalyticsHelper
import com.draratia.peaceofmind.sharedlibrary.utils.ServiceOperations
import com.draratia.peaceofmind.sharedlibrary.utils.UIEventType
import com.draratia.peaceofmind.sharedlibrary.utils.startBackgroundServiceSmart
import com.google.firebase.auth.FirebaseAuth
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ServiceSensors : LifecycleService() , KoinComponent {
    private val appLogger: AppLogger by inject()

    private val msgProviderServiceLifecycle : MsgProviderServiceLifecycle by inject()
    private val patientMessageScheduler: PatientMessageScheduler by inject()
    private val repPairingInfo: RepPairingInfo by inject()
    private val backendHelper: BackendHelper by inject()
    /**
     * Resolved on first use, once the service has a context; used to create the channel, cancel
     * the reopen-app notification and post the paused notification.
     */
    private val notificationManager : NotificationManager by lazy {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager
    }
    private val eventBus : EventBus by inject()
    private val pmAnalyticsHelper : PMAnalyticsHelper by inject()
    private val screenReceiver : ScreenReceiver by inject()
    /**
     * Stays null when onCreate takes the no-caregiver path; otherwise acquired in onCreate and
     * released in the coroutine launched by onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Written either by the notification's exit action in onStartCommand or by
     * stopBackgroundService through instance; read and reset in onDestroy.
     */
    private var clearLoginRequested = false

    /**
     * Computed once; on API 26 and later this registers the channel and yields its id, while older
     * versions have no channels, so none is created.
     */
    private val notificationChannelId by lazy{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        else
        {
            ""
        }
    }

    /*
    Stops the service when there are no pairings and leads the user back into the app.
     */

    private fun stopServiceAndRedirectToPairing() {
        FirebaseAuth.getInstance().currentUser
        appLogger.i(
            LOG_TAG,
            "SERVICELIFECYCLE: Bugfender: Service has restarted, we need to log in again, while firebase says user is ${FirebaseAuth.getInstance().currentUser}"
        )



        pmAnalyticsHelper.logUIEvent(
            UIEventType.Event,
            keyValue = ServiceOperations.Restarted.name
        )

        // stopSelf only requests the stop and onDestroy runs later, so the method continues and
        // clears the flags right away; startBackgroundService can then start the service again.
        stopSelf()



        appLogger.d(LOG_TAG, "SERVICELIFECYCLE:  Bugfender: is running set to false")
        // Both flags false is the exact state in which startBackgroundService's guard lets a new
        // start through.
        isRunning.set(false)
        requestedRunState.set(false)

        pmAnalyticsHelper.logUIEvent(
            UIEventType.Event,
            keyValue = ServiceOperations.OsKilled.name
        )

        /*
        In the foreground the permissions activity is opened, otherwise a notification asks the user to reopen the app.
         */

        appLogger.d(
            LOG_TAG,
            "Stopping service and app is foreground state = ${isAppInForegrounded()} "
        )
        if (isAppInForegrounded()) {
            try{
                /*
                Starting an activity from the service can be refused by the OS.
                 */
                Intent(this, PermissionsActivity::class.java).apply {
                    // NEW_TASK is required to start an activity from a non-activity context;
                    // CLEAR_TOP with SINGLE_TOP reuses an existing PermissionsActivity instead of
                    // stacking a second one.
                    flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }.also {
                    startActivity(it)
                }
            }
            catch (e: Exception)
            {
                appLogger.w(
                    LOG_TAG,
                    "Bugfender:exception was thrown = $e when trying to start permission activity from service"
                )
            }
        }
        else{
            /*
            In the background an activity can't be started, so a notification tells the user to open the app again.
            The notification is removed once the service starts with caregivers.
             */
            appLogger.d(
                LOG_TAG,
                "SERVICELIFECYCLE: Bugfender: Stopping service and app is foreground state = ${isAppInForegrounded()}, while logged in user is: ${FirebaseAuth.getInstance().currentUser?.email}"
            )
            createNotificationForOpeningApp()
        }

    }

    /**
     * Posts an ongoing notification whose tap opens IntroActivity; its id must match the one that
     * onStartCommand cancels once caregivers exist.
     */
    private fun createNotificationForOpeningApp() {

        val context = this@ServiceSensors

        val installIntent = Intent(context, IntroActivity::class.java)

        // CLEAR_TASK together with NEW_TASK clears the app's existing task, so IntroActivity
        // starts as its root.
        val flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TASK;

        installIntent.flags = flags;

        val callerId = 0;

        // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added there
        // and left out on older versions.
        var pendingIntentSafetyFlag =  0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentSafetyFlag = PendingIntent.FLAG_IMMUTABLE
        }
        // FLAG_UPDATE_CURRENT makes a later call with the same request code and intent reuse the
        // existing PendingIntent and update its extras instead of creating another.
        val pendingInstallIntent = PendingIntent.getActivity(
            context, callerId, installIntent,
            (pendingIntentSafetyFlag) or PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(
            context, notificationChannelId);

        builder.setContentIntent(pendingInstallIntent);
        builder.setContentTitle(getString(R.string.restart_patient_title));
        builder.setContentText(getString(R.string.restart_patient_message));
        builder.setSmallIcon(R.drawable.ic_push_notification);
        // Ongoing means the user cannot swipe it away; it stays until onStartCommand cancels its
        // id or removeOngoingNotification cancels everything.
        builder.setOngoing(true);

        appLogger.d(LOG_TAG,"create notification to restart patient app. ");

        // The same value is written as a literal in onStartCommand; changing one without the other
        // leaves this notification uncancelled.
        val PM_NOTIFICATION_ID_FOR_OPENING_APP = 32565
        val notificationId = PM_NOTIFICATION_ID_FOR_OPENING_APP

        with(NotificationManagerCompat.from(context)) {
            notify(notificationId, builder.build());
        }
    }

    /*
    Checks whether the app process is in the foreground or visible.
     */


    private fun isAppInForegrounded(): Boolean {
        // getMyMemoryState fills the passed object with this process's current state, including
        // its importance.
        val myProcess = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(myProcess)
        // Only the foreground and visible levels count; a process whose importance is
        // IMPORTANCE_FOREGROUND_SERVICE returns false, so the notification path is taken.
        return (myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
    }


    /**
     * Enters the foreground first, then either stops at once when no caregivers are paired or
     * takes the wake lock and runs doOnCreateActions.
     */
    override fun onCreate() {
        super.onCreate()
        appLogger.i(LOG_TAG, "SERVICELIFECYCLE: Bugfender: onCreate")

        // Set before any early return and cleared only in onDestroy's coroutine, so the companion
        // can reach the service even while it is stopping.
        instance = this
        appLogger.i(LOG_TAG, "Bugfender: Service OnCreate Info:$repPairingInfo")

        val notification = generateNotification(NotificationConfig.ACTIVE)
        // generateNotification returns null only for PAUSED, so the ACTIVE notification here is
        // never null; foreground status is taken before the caregiver check, so the stop path also
        // runs as a foreground service.
        startForeground(OngoingNotificationId, notification!!)

        /*
        Without caregivers the service has nothing to do.
         */

        if (!repPairingInfo.hasAnyCaregivers()) {
            appLogger.i(LOG_TAG, "SERVICELIFECYCLE: Bugfender: onCreate without pairings")
            stopServiceAndRedirectToPairing()
            return
        }
        /*
        Caregivers are paired: hold a partial wake lock while the service runs.
         */

        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running while the screen is off.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,"SensorService::lock"
        ).apply {
            // 100 h × 3600 s × 1000 ms = 360,000,000 ms; when the timeout passes, the lock is
            // released even if onDestroy never does it.
            val hundredHours = 360000000L
            acquire(hundredHours)
        }

        doOnCreateActions()
    }

    /**
     * Marks the service as running and then tells each collaborator it started; onDestroy reverses
     * these steps.
     */
    private fun doOnCreateActions() {
        appLogger.d(
            LOG_TAG,
            "is is running && requestedRunState set to true"
        )
        // With both flags true, startBackgroundService ignores further start calls and
        // stopBackgroundService's guard passes.
        isRunning.set(true)
        requestedRunState.set(true)

        pmAnalyticsHelper.logUIEvent(
            UIEventType.Event,
            keyValue = ServiceOperations.Started.name
        )

        // onDestroy makes the mirrored call with the arguments (false, true).
        msgProviderServiceLifecycle.onServiceLifecycleChanged(true, false)
        patientMessageScheduler.serviceStarted()
        // Unregistered in onDestroy.
        screenReceiver.registerScreenReceiver()
        eventBus.post(
            EventServiceStarted(true)
        )

        /*
        The connected message to the caregivers is sent after a delay.
         */
        appLogger.v(
            LOG_TAG,
            "Probably too early to get subscription value startWatchSubscriptionChanges so we are delaying"
        )
        // EnsureServiceStartDelaySec of 8 gives 8 × 1000 = 8000 ms before the connected message
        // goes out.
        AppTimer(EnsureServiceStartDelaySec*1000L, false) {
            backendHelper.sendPushNotificationToCaregivers("ConnectedMessage")
        }
    }

    /*
    Handles the start and exit actions; the service is always restarted sticky.
     */

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // LifecycleService's onStartCommand moves the service lifecycle on; its return value is
        // replaced by START_STICKY below.
        super.onStartCommand(intent, flags, startId)
        appLogger.d(LOG_TAG, "Bugfender:Service OnStartCommand Info:$repPairingInfo")


        // Checked on every start command, including sticky restarts, because caregivers may have
        // been removed since onCreate.
        if (!repPairingInfo.hasAnyCaregivers()) {
            appLogger.i(LOG_TAG, "Bugfender: Service OnStartCommand redirect to pairing")
            stopServiceAndRedirectToPairing()
            return START_STICKY
        }


        /*
        With a caregiver present the notification asking to reopen the app is no longer needed.
         */
        val notificationId = 32565
        notificationManager.cancel(notificationId)
        // After the process is killed, a sticky restart calls onStartCommand with a null intent,
        // so that case simply keeps running.
        if (intent == null) return START_STICKY
        val bundle = intent.extras ?: return START_STICKY
        val action = bundle.getString(EXTRA_KEY_ACTION) ?: return START_STICKY
        // Actions match without regard to case; START only logs because onCreate has already done
        // the work, and unknown actions fall through.
        if (action.equals(EXTRA_VALUE_ACTION_START, ignoreCase = true)) {
            appLogger.i(
                LOG_TAG, "onStartCommand with EXTRA_VALUE_ACTION_START"
            )
        } else if (action.equals(EXTRA_VALUE_ACTION_EXIT, ignoreCase = true)) {
            stopSelf() // leads to onDestroy
            appLogger.i(
                LOG_TAG, "Setting clearLoginRequested to $clearLoginRequested"
            )
            // The notification's exit intent carries no EXTRA_KEY_CLEAR_LOGIN, so the default
            // false keeps the user logged in on that path.
            clearLoginRequested = intent.getBooleanExtra(EXTRA_KEY_CLEAR_LOGIN, false)
        }
        return START_STICKY
    }

    /**
     * Builds the ongoing notification in one of two forms: ACTIVE with a pause button that sends
     * EXIT, or PAUSED with a play button that sends START; PAUSED yields null when no caregivers
     * are paired.
     */
    private fun generateNotification(config: NotificationConfig): Notification? {
        // use pausing variable and title & content text to configure the pending intent & notification
        var pIntent: PendingIntent
        val actionPendingIntent: PendingIntent
        var pauseResId = 0
        var title: String?
        var content: String?

        // opens the login activity when the notification is tapped
        val intent = Intent(
            applicationContext,
            LoginActivity::class.java
        )
        var pendingIntentMutabilityFlag = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentMutabilityFlag = PendingIntent.FLAG_IMMUTABLE
        }

        // Tapping the body opens LoginActivity; the same request code is used for the action's
        // service PendingIntent, but activity and service PendingIntents are separate kinds, so
        // they don't replace each other.
        pIntent = PendingIntent.getActivity(
            this@ServiceSensors,
            PATIENT_STATUS_BUTTON_REQUEST_CODE,
            intent, (pendingIntentMutabilityFlag or PendingIntent.FLAG_UPDATE_CURRENT)
        )

        // configure UI for different action types
        if (config == NotificationConfig.PAUSED) {
            appLogger.d(LOG_TAG
                ,"Paused notification generated when paired is ${repPairingInfo.hasAnyCaregivers()}")

            /**
             * No longer paired: no paused notification.
             */
            if(!repPairingInfo.hasAnyCaregivers())
            {
                // The only null result; onDestroy then posts no paused notification.
                return null
            }

            // paused: the action starts the service again
            val isMotionPausedIntent = Intent(
                applicationContext,
                ServiceSensors::class.java
            )
            // The play button starts this service with START, which runs onCreate again and its
            // caregiver check.
            isMotionPausedIntent.putExtra(EXTRA_KEY_ACTION, EXTRA_VALUE_ACTION_START)
            title = getString(R.string.notification_title_off)
            content = getString(R.string.notification_detail_off)
            var pendingIntentMutabilityFlag = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentMutabilityFlag = PendingIntent.FLAG_IMMUTABLE
            }
            actionPendingIntent = PendingIntent
                .getService(
                    this@ServiceSensors,
                    PATIENT_STATUS_BUTTON_REQUEST_CODE,
                    isMotionPausedIntent,
                    (pendingIntentMutabilityFlag or PendingIntent.FLAG_UPDATE_CURRENT)
                )
            pauseResId = R.drawable.ic_play

        }
        else {
            // active: the action stops the service
            title = getString(R.string.notification_title_on)
            content = getString(R.string.notification_detail_on)
            val exitIntent =
                Intent(applicationContext, ServiceSensors::class.java)
            // The pause button sends EXIT, which onStartCommand turns into stopSelf.
            exitIntent.putExtra(EXTRA_KEY_ACTION, EXTRA_VALUE_ACTION_EXIT)
            var pendingIntentMutabilityFlag = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentMutabilityFlag = PendingIntent.FLAG_IMMUTABLE
            }
            actionPendingIntent = PendingIntent
                .getService(
                    this@ServiceSensors,
                    PATIENT_STATUS_BUTTON_REQUEST_CODE,
                    exitIntent,
                    (pendingIntentMutabilityFlag or PendingIntent.FLAG_UPDATE_CURRENT)
                )
            pauseResId = R.drawable.ic_pause

        }

        // generate notification
        val builder = NotificationCompat.Builder(this, notificationChannelId)
            .setStyle(
                androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0)
            )
            .setOngoing(true)
            .setContentTitle(title)
            .setContentText(content)
            .setContentIntent(pIntent)
            .setSmallIcon(R.drawable.ic_push_notification)
            .addAction(
                pauseResId,
                content,
                actionPendingIntent
            )
            .setAutoCancel(false)
        return builder.build()
    }

    /*
     Notification channels exist from API 26 on.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): String {
        // The id comes from a string resource; creating a channel whose id already exists doesn't
        // add a second channel.
        val channelId = getString(R.string.default_notification_channel_id)
        // Create the NotificationChannel
        val name = "Patient process";
        // Low importance shows the notification without sound.
        val importance = NotificationManager.IMPORTANCE_LOW
        val mChannel = NotificationChannel(channelId, name, importance)
        mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        // Register the channel with the system
        notificationManager.createNotificationChannel(mChannel)

        return channelId
    }
    /**
     * Reverses doOnCreateActions, swaps in the paused notification and clears the flags, then on
     * the application scope signs out when asked, clears instance and releases the wake lock.
     */
    override fun onDestroy() {
        super.onDestroy()
        appLogger.i(LOG_TAG, "LGOFFDBG: Bugfender: Service onDestroy")

        /*
        First Send a push notification to caregivers that we are disconnected.
         */
        backendHelper.sendPushNotificationToCaregivers("DisconnectedMessage")


        msgProviderServiceLifecycle.onServiceLifecycleChanged(false, true)
        patientMessageScheduler.serviceStopped()
        eventBus.post(
            EventServiceStarted(false)
        )
        // Posting under OngoingNotificationId (103) puts the paused form, with its play button, in
        // place of the foreground notification.
        val notification = generateNotification(NotificationConfig.PAUSED)
        if (notification != null)
            notificationManager.notify(OngoingNotificationId, notification)

        pmAnalyticsHelper.logUIEvent(
            UIEventType.Event,
            keyValue = ServiceOperations.Stopped.name
        )
        appLogger.d(
            LOG_TAG,
            "is running && requestedRunState set to false in onDestroy"
        )
        // Cleared here as well, because this path also runs when the system or stopService ends
        // the service, not only through stopServiceAndRedirectToPairing.
        isRunning.set(false)
        requestedRunState.set(false)
        screenReceiver.unRegisterScreenReceiver()

        // The application scope is used because the service's own lifecycleScope is cancelled once
        // its lifecycle reaches DESTROYED, which would cancel this work.
        PatientApplication.instance.applicationScope.launch (Dispatchers.Main)
        {
            // Reset before signing out, so the same request never causes a second sign-out.
            if (clearLoginRequested) {
                clearLoginRequested = false
                appLogger.d(LOG_TAG, "LGOFFDBG: Set logged in user to null")
                // sign-out runs on the IO dispatcher
                signOutAndTransition(applicationContext)
            }
            appLogger.i("[ServiceSensors]", "Stopped Service")
            // From here on, the companion's lifecycleScope getter returns null.
            instance = null


            // The wake lock is null when onCreate took the no-caregiver path, and it may already
            // be released by its 100-hour timeout; both cases skip release.
            if (wakeLock != null && wakeLock!!.isHeld) {
                wakeLock!!.release()
            }
        }
    }

    /**
     * Gives bound clients in the same process direct access to the service object.
     */
    inner class ServiceBinder : Binder() {
        fun getService(): ServiceSensors {
            return this@ServiceSensors
        }
    }

    /**
     * LifecycleService's onBind moves the lifecycle on; its result is ignored and a new
     * ServiceBinder is returned each time.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return ServiceBinder()
    }
    /**
     * Holds process-wide state shared with the service instance and the static start, stop and
     * sign-out entry points.
     */
    companion object : KoinComponent {
        private const val PATIENT_STATUS_BUTTON_REQUEST_CODE = 423904
        private const val OngoingNotificationId = 103


            private const val EnsureServiceStartDelaySec = 8

        private val appLogger: AppLogger by inject()
        private val firebaseUIManager : FirebaseUIManager by inject()

        private val stateMachine: PMStateMachine by inject()

        private val backendHelper: BackendHelper by inject()

        var instance: ServiceSensors? = null
            private set
        /**
         * isRunning records that the service actually came up, while requestedRunState records
         * what the last caller asked for. Start needs both false and stop needs both true; for
         * example, after a start request but before onCreate, requested is true and running is
         * false, so both a second start and a stop are ignored.
         */
        var isRunning = AtomicBoolean(false)
        var requestedRunState = AtomicBoolean(false)
        /**
         * Returns null while no service instance exists.
         */
        val lifecycleScope: LifecycleCoroutineScope?
            get() = instance?.lifecycleScope

        /**
         * Moves the sign-out call to the IO dispatcher; the state-machine transition inside
         * switches back to Main.
         */
        suspend fun signOutAndTransition(context: Context) {
            withContext(Dispatchers.IO) {
                signOutUser(context)
            }
        }

        // Signs out of FirebaseUI, then tells the state machine (on Main), which returns the app to login
        private suspend fun signOutUser(context: Context) {
            // On failure the state machine receives no event, so the app stays on its logged-in
            // screens.
            val result = firebaseUIManager.signOut(context)
            if (result.isSuccess) {
                withContext(Dispatchers.Main) { stateMachine.transition(PMEvent.OnLoggedOut) }
            } else {
                appLogger.w(LOG_TAG, "LGOFFDBG: Sign out failed, staying logged in")
            }
        }


        /**
         * cancelAll removes every notification this app has posted, including the reopen-app and
         * paused ones, not only the ongoing one.
         */
        fun removeOngoingNotification( context: Context)
        {
            val notificationManager by lazy {
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }

            notificationManager.cancelAll()
        }
        /**
         * Stops the background service; with clearLoginRequested the user is signed out as well.
         */

        fun stopBackgroundService(context: Context, clearLoginRequested: Boolean = false) {
            // Ignored unless the service is both running and still requested; requestedRunState is
            // cleared first, so a second call made before onDestroy is ignored.
            if (isRunning.get() && requestedRunState.get()) {
                requestedRunState.set(false)
                appLogger.i(LOG_TAG, "STARTSERVICE: IN stopBackgroundService called with clearLoginRequested set to $clearLoginRequested, with context=$context,")
                val intent = Intent(context, ServiceSensors::class.java)
                intent.putExtra(EXTRA_KEY_ACTION, EXTRA_VALUE_ACTION_EXIT)
                intent.putExtra(EXTRA_KEY_CLEAR_LOGIN, clearLoginRequested)
                // stopService doesn't pass its intent to onStartCommand, so the sign-out request
                // reaches onDestroy through instance; if instance is null, the request is dropped.
                instance?.clearLoginRequested = clearLoginRequested

                context.stopService(intent)
            } else {
                appLogger.i(LOG_TAG, "STARTSERVICE: stopBackgroundService when stopped")
                if (clearLoginRequested) {
                    // service is not running, so sign out directly
                    PatientApplication.instance.applicationScope.launch(Dispatchers.Main) {
                        signOutAndTransition(context)
                    }
                }
            }
        }

        fun startBackgroundService(context: Context) {
            // Runs only when neither flag is set; setting requestedRunState first blocks repeated
            // starts until onCreate or a stop resets the flags.
            if (!isRunning.get() && !requestedRunState.get()) {
                requestedRunState.set(true)
                appLogger.i(LOG_TAG, "STARTSERVICE: IN startBackgroundService with instance $instance")
                val i = Intent(context, ServiceSensors::class.java)
                i.putExtra(EXTRA_KEY_ACTION, EXTRA_VALUE_ACTION_START)
                startBackgroundServiceSmart(context, i)
            } else {
                appLogger.i(LOG_TAG, "STARTSERVICE: startBackgroundService when running")
            }
        }
        /**
         * Extra key read in onStartCommand; its values are EXTRA_VALUE_ACTION_START and
         * EXTRA_VALUE_ACTION_EXIT, compared without regard to case.
         */
        const val EXTRA_KEY_ACTION = "Action"

        /**
         * Tells the service to sign out when it stops.
         */
        const val EXTRA_KEY_CLEAR_LOGIN = "ClearLogin"
        const val EXTRA_VALUE_ACTION_START = "Start"
        const val EXTRA_VALUE_ACTION_EXIT = "Exit"
    }
}
