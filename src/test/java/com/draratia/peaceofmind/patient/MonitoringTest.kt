/*
 * Robolectric tests of patient monitoring, from the app's start to what reaches Firestore and the
 * recorded FirebaseFunctions calls. startMonitoring seeds the pairing, an optional subscription
 * and the caregiver's device token. It then signs the patient in, builds MainActivity from the
 * intent LoginActivity started, and hands off to startService. startService builds ServiceSensors
 * from the start intent the app issued and waits for the start-up batch. Tests then queue messages
 * on provider singletons taken from Koin and advance the main looper's clock. They read back the
 * channel's message documents, push calls filtered by this test's id, and scheduler or repository
 * state. Static ServiceSensors flags, Koin and the default uncaught-exception handler outlive a
 * test, so startMonitoring and tearDown reset them.
 */
package com.draratia.peaceofmind.patient

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.draratia.peaceofmind.patient.activity.LoginActivity
import com.draratia.peaceofmind.patient.activity.MainActivity
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.providers.MsgProviderActivity
import com.draratia.peaceofmind.patient.providers.MsgProviderFall
import com.draratia.peaceofmind.patient.providers.MsgProviderHeartbeat
import com.draratia.peaceofmind.patient.providers.MsgProviderNightMotion
import com.draratia.peaceofmind.patient.providers.MsgProviderServiceLifecycle
import com.draratia.peaceofmind.patient.providers.MsgProviderWorn
import com.draratia.peaceofmind.patient.receivers.ScreenReceiver
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.weather.WeatherInformation
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageActivity
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageFall
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageHeartbeat
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageServiceLifecycle
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageWorn
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.Urgency
import com.draratia.peaceofmind.sharedlibrary.repository.RepCaregiverSettings
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPowerManager
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter
import java.time.Duration
import java.util.Date
import java.util.UUID

/** Monitoring: the switch, ServiceSensors and PatientMessageScheduler, from the app's start to Firestore. */
@RunWith(RobolectricTestRunner::class)
class MonitoringTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val db get() = FirebaseFirestore.getInstance()
    private val root = "versions/v0004_release"
    private val id = UUID.randomUUID().toString().take(8)
    private val patient = "p-$id"
    private val caregiver = "c-$id"
    private val guid = "g-$id"
    private val device = "d-$id"
    private var service: ServiceController<ServiceSensors>? = null

    @After fun tearDown() {
        // This destroys the service only when it is still running, since the switch and summary
        // tests destroy it themselves. The idle after it lets the destroy's posted work run before
        // Koin is stopped.
        if (ServiceSensors.isRunning.get()) service?.destroy()
        idle()
        stopKoin()
        Thread.setDefaultUncaughtExceptionHandler(null) // as in a new process: no handler left by the last test's app
    }

    /**
     * Resolves from the global Koin context, which exists only between the app's start and
     * stopKoin in tearDown.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()
    /**
     * idleFor advances the looper's clock by ms and runs everything that falls due. idle(70_000)
     * therefore simulates 70 seconds without the test waiting that long.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Reads every message document in this pairing's channel, whatever its type or sender.
     */
    private fun sent(): List<DocumentSnapshot> = db.collection("$root/channels/$guid/messages").get().result.documents
    /**
     * Messages are matched by the _messageId field that the scheduler writes, not by document id.
     */
    private fun sent(m: DataMessageBase) = sent().any { it.getString("_messageId") == m.messageId }
    /**
     * The list is locked while filtered because calls can be recorded from other threads. Keeping
     * only calls whose data contains this test's id filters out pushes from other tests.
     */
    private fun pushCalls(name: String) = synchronized(FirebaseFunctions.calls) {
        FirebaseFunctions.calls.filter { it.name == name && it.data.toString().contains(id) }
    }

    /**
     * Long.MAX_VALUE is treated as "never sent", so this is true once the scheduler has recorded
     * any message of that type.
     */
    private fun sentBefore(type: MessageType) = koin<PatientMessageScheduler>().getMinutesSinceLastMessage(type) != Long.MAX_VALUE

    /** Polls while the batch is written on Dispatchers.IO. */
    private fun waitFor(what: String, check: () -> Boolean) {
        // 400 rounds with a 50 ms sleep allow about 20 seconds of real time for IO-thread writes.
        // Each round first runs due main-looper work.
        repeat(400) { idle(); if (check()) return; Thread.sleep(50) }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * All calls write the same document, s-$id, so a later call replaces the earlier subscription.
     * The default expiry is one day, 86,400,000 ms, from now.
     */
    private fun subscription(level: String, expires: Long = System.currentTimeMillis() + 86_400_000L) =
        db.collection("$root/subscriptions").document("s-$id").set(mapOf(
            "_patientFirebaseId" to patient, "_caregiverFirebaseId" to caregiver, "purchaseToken" to "t-$id",
            "subscriptionType" to level, "subscriptionUpdatedDate" to Timestamp.now(), "expirationDate" to Timestamp(Date(expires))))

    /** The recipe (/work/coord/monitoring-recipe.md): a paired, signed-in patient opens the app; monitoring starts. */
    private fun startMonitoring(level: String?): MainActivity {
        // static service flags survive between tests in one sandbox; no request may leave the machine
        ServiceSensors.isRunning.set(false); ServiceSensors.requestedRunState.set(false)
        WeatherInformation.weatherUrl = "http://127.0.0.1:9/"
        // ANDROID_ID is set to device, so the id the app reports matches the pairing's
        // patient_device_ids. It is also what the heartbeat's _fromDeviceId is later compared
        // with.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, device)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.fitness" })
        GoogleSignIn.grantPermissions(app, "$patient@example.com", FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ).build())
        koin<AppPreferences>().backgroundWarningAccepted = true
        FirebaseAuth.getInstance().currentUser = FirebaseUser(patient, "$patient@example.com", "Pat")
        db.collection("$root/pairings").document(guid).set(mapOf("pairing_guid" to guid, "_patientFirebaseId" to patient,
            "patient_device_ids" to listOf(device), "_caregiverFirebaseId" to caregiver, "caregiver_email" to "$caregiver@example.com"))
        if (level != null) subscription(level)
        // The caregiver's messaging token; the push relay test expects exactly this token.
        db.collection("$root/devices").document("cd-$id").set(mapOf("_caregiverFirebaseId" to caregiver,
            "caregiver_cloud_messaging_token" to "tok-$id"))
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        var next: Intent? = null      // the pairing is read on IO before the main screen opens
        // Each nextStartedActivity call removes one recorded intent, so intents started before
        // MainActivity are consumed. The loop stops only when the one just taken is for
        // MainActivity.
        waitFor("main screen") { next = shadowOf(app).nextStartedActivity; next?.component?.className == MainActivity::class.java.name }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get(); idle()
        // The app must already have asked for ServiceSensors to start; startService fails if the
        // next recorded service intent is not for it.
        startService()
        return main
    }

    private fun startService() {
        val start = shadowOf(app).nextStartedService
        assertEquals(ServiceSensors::class.java.name, start.component?.className)
        // Building the service from the app's own intent carries its extras into onStartCommand,
        // here with flags 0 and start id 1.
        service = Robolectric.buildService(ServiceSensors::class.java, start).create().startCommand(0, 1)
        // the start-up batch (service lifecycle, SendNow) is out before a test queues its own messages
        waitFor("start-up batch") { sentBefore(MessageType.ServiceLifecycleMessage) }
        // The extra sleep and idle let the rest of the start-up writes settle, so later counts are
        // not mixed with them.
        Thread.sleep(200); idle()
    }

    @Test fun switchRunsTheServiceAndProviderMessagesReachThePairedCaregiver() {
        val main = startMonitoring("subscription_bronze_v2")
        // foreground notification whose action exits, wake lock held, screen receiver registered
        assertTrue(ServiceSensors.isRunning.get())
        // every provider the bronze level allows was started (one that throws must not stop the rest)
        val providers = koin<PatientMessageScheduler>().filteredProviders
        // Filtering to an empty list makes a failure print the names of providers that the level
        // allows but did not start.
        assertEquals(listOf<String>(), providers.filter { it.providerSatisfiesSubscriptionLevel() && !it.providerStarted }.map { it.providerName })
        assertTrue(providers.filter { !it.providerSatisfiesSubscriptionLevel() }.none { it.providerStarted })
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        // The first action of the foreground notification carries the Action extra "Exit" in its
        // pending intent.
        assertEquals("Exit", shadowOf(notification.actions[0].actionIntent).savedIntent.getStringExtra("Action"))
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is ScreenReceiver })
        // Eight simulated seconds pass before the connected push is checked.
        idle(8_000)
        waitFor("connected push") { pushCalls("sendConnectivityUpdateNotification").any { "ConnectedMessage" in it.data.toString() } }

        // the scheduler's tick asks the providers for messages and sends the batch to the caregiver's channel
        idle(70_000)
        waitFor("heartbeat") { sent().any { it.getString("_messageType") == "HeartbeatMessage" } }
        val heartbeat = sent().first { it.getString("_messageType") == "HeartbeatMessage" }
        assertEquals(caregiver, heartbeat.getString("_toFirebaseId"))
        assertEquals(device, heartbeat.getString("_fromDeviceId"))

        // the caregiver's pull-to-refresh reaches the providers: a fresh heartbeat within the 10 s refresh wait
        fun beats() = sent().count { it.getString("_messageType") == "HeartbeatMessage" }
        // Exactly one heartbeat before the refresh shows that the second one, awaited below, comes
        // from the refresh request.
        assertEquals(1, beats())
        // A refresh request is written where the caregiver's app sends messages to the patient,
        // into toPatientMessages.
        db.collection("$root/channels/$guid/toPatientMessages").document("r-$id").set(mapOf(
            "_messageType" to "PullToRefreshMessage", "_fromFirebaseId" to caregiver, "_fromDeviceId" to "cd-$id"))
        // The clock moves 11 seconds, just past the 10-second refresh wait.
        idle(11_000)
        waitFor("refresh answer") { beats() >= 2 }
        // night settings from the caregiver reach the settings the night providers read
        db.collection("$root/channels/$guid/toPatientMessages").document("n-$id").set(mapOf(
            "_messageType" to "SettingsMessageType", "nightStartTime" to 21, "nightEndTime" to 5, "_fromFirebaseId" to caregiver))
        idle()
        // nightStartTime 21 must be readable through the repository by this pairing's guid after
        // one looper round.
        assertEquals(21, koin<RepCaregiverSettings>().getCaregiverSettingsByPairingGuid(guid).nightStartTime)
        // the refresh request still stored there is not answered again with that snapshot
        val answered = beats()
        idle(11_000); repeat(10) { Thread.sleep(100); idle() }
        assertEquals(answered, beats())

        // switch off: the service stops, tells the caregivers and leaves a paused notification
        val switch = main.findViewById<View>(R.id.switch_start_tracking)!!
        // Clicking the switch must make the app call stopService for ServiceSensors. Robolectric
        // only records that call, so the test destroys the service itself.
        switch.performClick(); idle()
        assertEquals(ServiceSensors::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service!!.destroy(); idle()
        assertFalse(ServiceSensors.isRunning.get())
        assertFalse(wakeLock.isHeld)
        waitFor("disconnected push") { pushCalls("sendConnectivityUpdateNotification").any { "DisconnectedMessage" in it.data.toString() } }
        assertNotNull(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(103))
        // switch on again: the service is started again
        switch.performClick(); idle()
        // Switching on again records a new start intent, which startService takes and runs like
        // the first one.
        startService()
        assertTrue(ServiceSensors.isRunning.get())
    }

    @Test fun alertPushIsRelayedToThePairedCaregiversDevicesOnly() {
        // A device document for a caregiver who is not paired with this patient; its token must
        // not appear in the push.
        db.collection("$root/devices").document("other-$id").set(mapOf("_caregiverFirebaseId" to "unpaired-$id",
            "caregiver_cloud_messaging_token" to "other-tok-$id"))
        startMonitoring("subscription_bronze_v2")
        // A sticky battery broadcast with level 8 of scale 100 while discharging, which is 8
        // percent.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 8)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
        waitFor("push") { pushCalls("sendPushNotification").isNotEmpty() }
        val data = pushCalls("sendPushNotification").single().data as Map<*, *>
        assertEquals("BatteryMessage", data["messageType"])
        // Only the paired caregiver's token is sent, and only this pairing's guid is listed.
        assertEquals(listOf("tok-$id"), data["tokens"])
        assertEquals(listOf(guid), data["guids"])
    }

    @Test fun yesterdaysSummaryIsWrittenOnceFromThisDevicesMessages() {
        val yesterday = ZonedDateTime.now().minusDays(1)
        // Activity messages n = 1, 2 and 3 are stamped at 11:00, 12:00 and 13:00 yesterday. The
        // third comes from a device not in the pairing.
        fun activity(n: Int, from: String) = db.collection("$root/channels/$guid/messages").document("a$n-$id").set(mapOf(
            "_messageType" to "ActivityMessage", "detectedActivity" to "Walking", "_fromFirebaseId" to patient,
            "_fromDeviceId" to from, "_messageId" to "a$n-$id", "_timeGenerated" to Timestamp(yesterday.withHour(10 + n).toEpochSecond(), 0)))
        activity(1, device); activity(2, device); activity(3, "another-device")
        fun gps(hour: Int, lat: Double) = db.collection("$root/channels/$guid/messages").document("g$hour-$id").set(mapOf(
            "_messageType" to "GPSMessage", "time" to Timestamp(yesterday.withHour(hour).toEpochSecond(), 0), "lat" to lat,
            "lon" to 2.35, "_fromFirebaseId" to patient, "_fromDeviceId" to device, "_messageId" to "g$hour-$id",
            "_timeGenerated" to Timestamp(yesterday.withHour(hour).toEpochSecond(), 0)))
        listOf(2, 3, 4, 12).forEach { gps(it, 48.85) }; gps(14, 48.86) // home at night and at noon, 1.1 km away at 14:00
        db.collection("$root/channels/$guid/messages").document("s-$id").set(mapOf("_messageType" to "SleepMessage",
            "sleepTimeHours" to 7.5, "_fromFirebaseId" to patient, "_fromDeviceId" to device, "_messageId" to "s-$id",
            "_timeGenerated" to Timestamp(yesterday.withHour(8).toEpochSecond(), 0)))
        startMonitoring(null)
        // The summary document is keyed by yesterday's date in ISO yyyy-MM-dd form, in the default
        // time zone.
        val summary = db.collection("$root/channels/$guid/dailySummaries").document(yesterday.format(DateTimeFormatter.ISO_LOCAL_DATE))
        waitFor("summary") { summary.get().result.exists() }
        // the other device's message is not counted
        assertEquals(2L, (summary.get().result.get("activityTotalEpisodes") as Number).toLong())
        assertEquals(60L, (summary.get().result.get("activityTotalWalkingTimeMinutes") as Number).toLong())
        assertEquals(7.5, (summary.get().result.get("sleepEstimatedSleepDuration") as Number).toDouble(), 0.01)
        assertEquals(120L, (summary.get().result.get("locationMinutesSpentAway") as Number).toLong()) // up to the last fix

        // the next start finds yesterday's document and leaves it as it is
        summary.update(mapOf("activityTotalEpisodes" to -1))
        service!!.destroy(); idle()
        // This time the service is created without an intent; creation alone must set isRunning
        // and run the summary check.
        Robolectric.buildService(ServiceSensors::class.java).create().also { service = it }
        waitFor("second start") { ServiceSensors.isRunning.get() }
        repeat(10) { Thread.sleep(100); idle() }
        // After the restart has settled, the marker is still there, so yesterday's summary was
        // found and not written again.
        assertEquals(-1L, (summary.get().result.get("activityTotalEpisodes") as Number).toLong())
    }

    @Test fun queueStrategiesLastOnlyAndCustomReduce() {
        startMonitoring("subscription_bronze_v2")
        val heartbeat = koin<MsgProviderHeartbeat>()
        val worn = koin<MsgProviderWorn>()
        val activity = koin<MsgProviderActivity>()
        val beats = List(2) { DataMessageHeartbeat() }
        // Worn states true, true, false form two runs: [true, true] and [false].
        val wornStates = listOf(true, true, false).map { DataMessageWorn(it) }
        val walks = List(2) { DataMessageActivity() }
        (beats + wornStates + walks).forEach { m ->
            val provider = when (m) { is DataMessageHeartbeat -> heartbeat; is DataMessageWorn -> worn; else -> activity }
            assertTrue(provider.attemptAddMessageToQueue(m))
        }
        // A SendNow lifecycle message forces the queued batch out without waiting for a tick.
        val flush = DataMessageServiceLifecycle().apply { urgency = Urgency.SendNow }
        koin<MsgProviderServiceLifecycle>().attemptAddMessageToQueue(flush)
        waitFor("batch") { sent(flush) }
        // LastOnly keeps the newest heartbeat; Worn's reduce keeps the last of each run of equal states
        assertEquals(listOf(false, true), beats.map { sent(it) })
        // The first true is dropped because the second ends its run; the second true and the lone
        // false are both sent.
        assertEquals(listOf(false, true, true), wornStates.map { sent(it) })
        // strategy All (harmless case): both activity messages go
        assertEquals(listOf(true, true), walks.map { sent(it) })
    }

    @Test fun urgentMessageFlushesTheQueueAndFloodProtectionHoldsTheNextFall() {
        startMonitoring(null)
        val walk = DataMessageActivity()
        assertTrue(koin<MsgProviderActivity>().attemptAddMessageToQueue(walk))
        // The wait covers real time for the queue and one simulated second, which is still short
        // of a tick.
        Thread.sleep(300); idle(1_000)
        assertFalse(sent(walk))      // a normal message waits for the tick
        val fall = DataMessageFall(30)
        assertTrue(koin<MsgProviderFall>().attemptAddMessageToQueue(fall))
        // The urgent fall takes the waiting activity message with it in the same batch, and the
        // scheduler records that a fall was sent.
        waitFor("urgent batch") { sent(fall) && sent(walk) && sentBefore(MessageType.FallMessage) }
        // a second fall within 5 minutes is held back although it is SendNow (forced flood protection)
        assertFalse(koin<MsgProviderFall>().attemptAddMessageToQueue(DataMessageFall(40)))
        // a SendNow message of a type without flood protection goes at once
        val lifecycle = DataMessageServiceLifecycle().apply { urgency = Urgency.SendNow }
        assertTrue(koin<MsgProviderServiceLifecycle>().attemptAddMessageToQueue(lifecycle))
        waitFor("second urgent batch") { sent(lifecycle) }
    }

    @Test fun subscriptionLevelGatesProvidersAndTheirMessages() {
        // With no subscription document, only providers with no level requirement run. The
        // heartbeat is one of them; night motion is not.
        startMonitoring(null)
        val nightMotion = koin<MsgProviderNightMotion>()
        val worn = koin<MsgProviderWorn>()
        assertTrue(koin<MsgProviderHeartbeat>().providerStarted)
        assertFalse(nightMotion.providerStarted)
        // The worn provider refuses messages while the level is too low.
        assertFalse(worn.attemptAddMessageToQueue(DataMessageWorn(true)))
        // an expired silver subscription changes nothing
        subscription("subscription_silver_v2", expires = System.currentTimeMillis() - 60_000L); idle()
        assertFalse(nightMotion.providerStarted)
        // the caregiver subscribes: the silver provider starts, bronze messages are accepted
        subscription("subscription_silver_v2"); idle()
        assertTrue(nightMotion.providerStarted)
        assertTrue(worn.attemptAddMessageToQueue(DataMessageWorn(true)))
    }
}
