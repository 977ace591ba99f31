/*
 * Sets up the app process at startup and then tracks its activities and app-wide events.
 * initialize starts the date-time library, remote logging and Koin, then reads its injected
 * dependencies, which resolve lazily and so only work once Koin has started. Activity lifecycle
 * callbacks record whether MainActivity is started, how many activities exist and which one is
 * resumed. A process lifecycle observer turns foreground and background changes into state machine
 * events. Remote config refreshes arrive through EventBus and decide whether to stop the sensor
 * service and whether to post an update notification.
 */
package com.draratia.peaceofmind.patient

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.draratia.peaceofmind.patient.activity.MainActivity
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.repositories.SendBirdChatRepository
import com.draratia.peaceofmind.patient.statemachine.PMEvent
import com.draratia.peaceofmind.patient.statemachine.PMStateMachine
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.UpdateUtils
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.NetworkStateHelperShared
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import com.draratia.peaceofmind.sharedlibrary.utils.initBugfender
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.jakewharton.threetenabp.AndroidThreeTen
import com.sendbird.android.SendBird
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class PatientApplication : Application() {

    /**
     * True between MainActivity's onStart and onStop; eventRemoteConfigUpdated reads it to choose
     * between a system notification and leaving the update message to MainActivity.
     */
    var activityStartedMain: Boolean = false
        private set

    /**
     * The resumed activity, if any: dialogs raised outside an activity are shown on it.
     */
    var currentActivity: Activity? = null
        private set

    /**
     * Runs when the object is constructed, before onCreate, so the companion's instance is set
     * before any activity or component of the process is created.
     */
    init {
        instance = this
    }

    /**
     * Goes up in onActivityCreated and down in onActivityDestroyed, so it counts activities
     * created but not yet destroyed; for example, two created and one destroyed gives 1, making
     * activityStartedAny true.
     */
    private var activityCount = 0
    val activityStartedAny: Boolean
        get() = (activityCount > 0)

    /**
     * inject resolves on first access, so none of these fields may be read before startKoin in
     * initialize has run, since no Koin context would exist yet.
     */
    private val appLogger: AppLogger by inject()

    private val eventBus: EventBus by inject()

    private val pmRemoteConfig: PMRemoteConfig by inject()

    private val updateUtils: UpdateUtils by inject()

    private val stateMachine: PMStateMachine by inject()

    private val sendBirdRepo: SendBirdChatRepository by inject()

    private val appPreferences: AppPreferences by inject()

    private val networkStateHelper: NetworkStateHelperShared by inject()

    // Scope for background work that lives as long as the application
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    companion object {
        lateinit var instance: PatientApplication
    }

    private val activityLifecycleCallbacks = object : ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
            // Compared by identity so that a late pause from the old activity, arriving after a
            // new one has resumed, does not clear the new one.
            if (currentActivity === activity) currentActivity = null
        }

        override fun onActivityResumed(activity: Activity) {
            currentActivity = activity
        }

        override fun onActivityDestroyed(activity: Activity) {
            activityCount--
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityStarted(activity: Activity) {
            if (activity is MainActivity) {
                activityStartedMain = true
                appLogger.d(LOG_TAG, "ActivityStarted set to true by activity $activity")
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            activityCount++
        }

        override fun onActivityStopped(activity: Activity) {
            if (activity is MainActivity) {
                activityStartedMain = false
                appLogger.d(LOG_TAG, "ActivityStarted set to false by activity $activity")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        initialize()
    }

    private fun initialize() {

        // Initialize date time lib
        AndroidThreeTen.init(this)

        // Initialize remote logging
        initBugfender(this)

        // Initialize DI
        startKoin {
            androidLogger(Level.NONE)
            androidContext(this@PatientApplication)
            modules(AppModule.appModule)
        }

        // This is the first access to an injected field, which is why it comes after startKoin.
        if (!appPreferences.isReleaseBuildType()) {
            // Set an uncaught exception handler outside release builds
            setGlobalExceptionHandler()
        }

        pmRemoteConfig.startRemoteConfigUpdates()

        // Registered in onCreate, before any activity exists, so activityCount and
        // activityStartedMain see every activity of the process.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks)

        // Makes the @Subscribe method below receive the refresh events that
        // startRemoteConfigUpdates can produce.
        eventBus.register(this)

        watchLifecycleEvents()

        initSendBird()

        networkStateHelper.initialize()

        // Sent last, once chat, network monitoring and the lifecycle observer are set up.
        stateMachine.transition(PMEvent.OnAppStarted)
    }

    private fun watchLifecycleEvents() {

        // Process lifecycle events are app-wide: onStart fires when the first activity starts and
        // onStop some time after the last one stops, so moving between activities sends no
        // background or foreground event.
        val appLifecycleObserver = object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                super.onCreate(owner)
                appLogger.i(LOG_TAG, "ProcessLifecycle: App onCreated")
            }

            override fun onStart(owner: LifecycleOwner) {
                super.onStart(owner)
                appLogger.i(LOG_TAG, "ProcessLifecycle: App in foreground")
                stateMachine.transition(PMEvent.OnAppGoesIntoForeground)
            }

            override fun onStop(owner: LifecycleOwner) {
                super.onStop(owner)
                appLogger.i(LOG_TAG, "ProcessLifecycle: App in background")
                stateMachine.transition(PMEvent.OnAppGoesIntoBackground)
            }
        }

        // A newly added observer is brought up to the current lifecycle state, so it gets the
        // events already passed as well as later ones.
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)
    }

    private fun initSendBird() {
        SendBird.init(
            "YOUR_SENDBIRD_APP_ID", this /*Application or Activity Context*/
        )
        // Comes after SendBird.init so the SDK is set up when the repository registers its push
        // handler.
        sendBirdRepo.registerPushHandler()
    }

    override fun onTerminate() {
        super.onTerminate()
        eventBus.unregister(this)
        unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)
    }

    /**
     * MAIN_ORDERED delivers on the main thread through a queue, so the thread that posts the event
     * is not blocked while this runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun eventRemoteConfigUpdated(event: PMRemoteConfig.EVRemoteConfigRefreshed) {
        if (updateUtils.isThereAnUpdate()) {

            // A critical update stops the sensor service whether or not MainActivity is showing.
            val isCritical = updateUtils.doesPatientNeedUpdate()
            if (isCritical) {
                appLogger.i(LOG_TAG, "We have an update, shutting down the service")
                ServiceSensors.stopBackgroundService(this)
            }

            // For example, a non-critical update with MainActivity stopped calls
            // notifyAboutUpdate(false), while a critical one with MainActivity started stops the
            // service and posts no notification.
            if (!activityStartedMain) {
                appLogger.i(
                    LOG_TAG,
                    "We have an update, but MainActivity is not up, send a system notification"
                )
                updateUtils.notifyAboutUpdate(isCritical)
            } else {
                appLogger.i(LOG_TAG, "Main activity will pop up an update message")
            }
        }
    }

    private fun setGlobalExceptionHandler() {
        // This wraps any default handler installed before it and passes the exception on to it.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread: Thread, ex: Throwable ->
            // Log the exception
            appLogger.e(ex, LOG_TAG, "Global exception ${ex.message} on thread $thread")

            // Add to Firebase Crashlytics
            Firebase.crashlytics.recordException(ex)

            // Forwarding keeps the earlier handler's crash behaviour after logging and recording;
            // with no earlier handler, nothing further happens here.
            previousHandler?.uncaughtException(thread, ex)
        }
    }
}
