/*
 * Covers service lifecycle, system, network, weather, night, sleep, stress, worn and location
 * providers of the patient app under Robolectric. Here the patient is already signed in and
 * monitoring starts from LoginActivity: the service is built from the Intent that the activity
 * started. A MockWebServer answers the weather requests and records every path it was asked for.
 * The PhoneSensors shadow creates any sensor the app looks up. Tests then send broadcasts, sensor
 * events, network callbacks, location fixes and caregiver messages, and change the default time
 * zone, reading results from the channel documents and the recorded push calls. settle and waitFor
 * let work on other threads post back to the main looper.
 */
package com.draratia.peaceofmind.patient

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import com.draratia.peaceofmind.patient.activity.LoginActivity
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.providers.MsgProviderServiceLifecycle
import com.draratia.peaceofmind.patient.providers.MsgProviderWorn
import com.draratia.peaceofmind.patient.repositories.RepSubscriptionCollectionPatient
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.weather.WeatherInformation
import com.draratia.peaceofmind.sharedlibrary.communication.MobilePlatform
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase.PairingRecord
import com.draratia.peaceofmind.sharedlibrary.communication.getCurrentDeviceId
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.squareup.okhttp.mockwebserver.Dispatcher
import com.squareup.okhttp.mockwebserver.MockResponse
import com.squareup.okhttp.mockwebserver.MockWebServer
import com.squareup.okhttp.mockwebserver.RecordedRequest
import com.squareup.okhttp.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import org.robolectric.shadows.ShadowSystemClock
import org.threeten.bp.temporal.ChronoUnit
import java.time.Duration
import java.util.Collections
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProvidersBTest.PhoneSensors::class])
class ProvidersBTest {
    /** A phone that has every sensor the app asks for (the app looks its sensors up as it starts). */
    @Implements(SensorManager::class)
    class PhoneSensors : ShadowSensorManager() {
        /**
         * Returns the registered sensor if there is one. Otherwise it creates a sensor of that
         * type and registers it, so later lookups and sendSensorEventToListeners use the same
         * instance.
         */
        @Implementation
        public override fun getDefaultSensor(type: Int): Sensor? =
            super.getDefaultSensor(type) ?: ShadowSensor.newInstance(type).also { addSensor(it) }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Captured when the instance is built, before localHour changes the default; tearDown restores
     * it.
     */
    private val zone = TimeZone.getDefault()
    /** The weather service, answering with the JSON the parsers read; [asked] holds the paths asked for. */
    private val asked = Collections.synchronizedList(mutableListOf<String>())
    private val server = MockWebServer().apply {
        setDispatcher(object : Dispatcher() {
            // The path is recorded before the answer is built, and every connection is closed
            // after its response. Alert requests get an empty alert list; every other path gets a
            // 21.5 degree observation in Paris.
            override fun dispatch(request: RecordedRequest) = MockResponse().also { asked.add(request.path) }.setSocketPolicy(SocketPolicy.DISCONNECT_AT_END)
                .setBody(if (request.path.contains("product=alerts"))
                    """{"alerts":{"city":"Paris","country":"France","state":"IDF","timezone":1,"alerts":[]}}"""
                else """{"observations":{"location":[{"observation":[{"temperature":"21.5","city":"Paris","country":"France",
                    "state":"IDF","iconName":"sunny","iconLink":"http://localhost/i.png","windSpeed":"3","humidity":"40",
                    "barometerPressure":"1013","description":"Sunny"}]}]}}""")
        })
    }
    private val root get() = FirebaseFirestore.getInstance().collection("versions").document("v0004_release")
    /**
     * Set by monitoring; a test reading channel or caregiver before monitoring ran throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: DocumentReference
    private lateinit var caregiver: String
    private var service: ServiceController<ServiceSensors>? = null

    @After fun tearDown() {
        service?.destroy()
        // Stops Koin, shuts down this instance's server and restores the time zone captured at
        // construction.
        stopKoin(); server.shutdown(); TimeZone.setDefault(zone)
        Thread.setDefaultUncaughtExceptionHandler(null) // as in a new process: no handler left by the last test's app
    }

    /**
     * From the app's start: a caregiver paired in Firestore with a [sku] subscription, the patient already signed in,
     * the phone at a known place; the login screen takes the app to monitoring and the system creates the service.
     */
    private fun monitoring(sku: String = "subscription_silver_v2", caregivers: Int = 1) {
        val id = UUID.randomUUID().toString().take(8)
        val patient = "p$id"; caregiver = "c$id"
        // One pairing per caregiver, all for the same patient and this device. Only the first
        // caregiver's channel g<id> is kept in the channel field.
        for (n in 0 until caregivers) {   // the first caregiver's pairing is g<id>, the next ones g<id>-1 and on
            val (guid, cg) = if (n == 0) "g$id" to caregiver else "g$id-$n" to "$caregiver-$n"
            root.collection("pairings").document(guid).set(PairingRecord(guid, patient, listOf(getCurrentDeviceId(app)),
                listOf("phone"), "", "$patient@mail.example", cg, "tablet", "$cg@mail.example",
                MobilePlatform.Android, MobilePlatform.Android, true, false))
        }
        // The device document and the subscription are written for the first caregiver only.
        root.collection("devices").document("d$id").set(mapOf("_caregiverFirebaseId" to caregiver,
            "caregiver_cloud_messaging_token" to "t$id"))
        root.collection("subscriptions").document("s$id").set(mapOf("_patientFirebaseId" to patient,
            "_caregiverFirebaseId" to caregiver, "subscriptionType" to sku, "purchaseToken" to "x",
            "expirationDate" to Timestamp(Date(System.currentTimeMillis() + 86_400_000)), "subscriptionUpdatedDate" to Timestamp.now()))
        channel = root.collection("channels").document("g$id")
        // Location permission, an enabled GPS provider and a last known fix at 48.85 are set
        // before the login screen runs. The weather test expects latitude=48.85 in the first
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, place(48.85))
        // JUnit builds a new instance for each test, so each test starts its own server and points
        // the weather URL at it.
        server.start()
        WeatherInformation.weatherUrl = server.url("/weather/1.0/report.json").toString()
        FirebaseAuth.getInstance().currentUser = FirebaseUser(patient, "$patient@mail.example", "Pat")
        // Both static run flags are set to false before LoginActivity runs, whatever the previous
        // test left in them.
        ServiceSensors.isRunning.set(false); ServiceSensors.requestedRunState.set(false)
        // After setup, the test waits until the activity's work has started a service. It then
        // builds ServiceSensors with that started Intent.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        waitFor { shadowOf(app).peekNextStartedService() != null }
        service = Robolectric.buildService(ServiceSensors::class.java, shadowOf(app).nextStartedService).create()
        val subscriptions = GlobalContext.get().get<RepSubscriptionCollectionPatient>()
        // Waits until the subscription repository reports the same sku and a
        // ServiceLifecycleMessage is stored, then settles.
        waitFor { subscriptions.maxSubscriptionLevelOrDefault.sku == sku && messages("ServiceLifecycleMessage").isNotEmpty() }
        settle()
    }

    /**
     * A fix at lat, 2.35 with 5 m accuracy, stamped with both the wall-clock time and the elapsed
     * time.
     */
    private fun place(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = 2.35; accuracy = 5f; time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun idle(d: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /** Lets the work on other threads (Firestore writes, the weather call, coroutines) come back to the main thread. */
    private fun settle() = repeat(25) { idle(); Thread.sleep(40) }

    private fun waitFor(done: () -> Boolean) {
        // Up to 400 tries 50 ms apart, about 20 s. It returns without failing when done never
        // holds, leaving the failure to the caller's assertion.
        for (i in 0 until 400) { idle(); if (done()) return; Thread.sleep(50) }
    }

    /** The messages of [type] in the caregiver's channel, once there are [n] of them (or after 20 s). */
    private fun sent(type: String, n: Int = 1): List<Map<String, Any>> {
        waitFor { messages(type).size >= n }
        return messages(type)
    }

    /**
     * The of parameter lets a test read another caregiver's channel, as
     * eachCaregiverGetsTheNightCountedOnce does.
     */
    private fun messages(type: String, of: DocumentReference = channel) = of.collection("messages").get().result!!.documents
        .map { it.data!! }.filter { it["_messageType"] == type }

    /**
     * The filter iterates a copy of the recorded calls. Calls without a guids list are skipped by
     * the safe cast, and matching is on channel.id, the first caregiver's guid.
     */
    private fun pushes(type: String) = FirebaseFunctions.calls.toList().map { it.data as Map<*, *> }
        .filter { it["messageType"] == type && (it["guids"] as? List<*>)?.contains(channel.id) == true }

    private fun fromCaregiver(type: String, vararg fields: Pair<String, Any>) {
        // The document is named by the message type, so a second message of the same type
        // overwrites the first. The sender is always the first caregiver, with the given fields
        // added.
        channel.collection("toPatientMessages").document(type).set(mapOf("_messageType" to type, "_fromFirebaseId" to caregiver, *fields))
        settle()
    }

    private fun sensor(type: Int, vararg xs: Float) {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // One event per value in xs, with the value on x and 0 on y and z.
        xs.forEach { shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(type))
            .setValues(floatArrayOf(it, 0f, 0f)).setTimestamp(SystemClock.elapsedRealtimeNanos()).build()) }
    }

    /** Sets the phone's time zone so that the local hour is [hour]. */
    private fun localHour(hour: Int) {
        // The offset runs from -11 to +12. Example: hour 2 at UTC 10 gives floorMod(2 - 10 + 11,
        // 24) - 11 = 3 - 11 = -8, so GMT-8 makes 02:00 local.
        val offset = Math.floorMod(hour - java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).hour + 11, 24) - 11
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (if (offset < 0) "-" else "+") + Math.abs(offset)))
    }

    @Test fun serviceStartAndStopAreReported() {
        monitoring()
        // Set to null so tearDown does not destroy the service a second time. The test expects one
        // starting message and one stopping message.
        service!!.destroy(); service = null
        assertEquals(setOf(true to false, false to true),
            sent("ServiceLifecycleMessage", 2).map { it["serviceStarting"] to it["serviceStopping"] }.toSet())
    }

    @Test fun aRestartedAppTakesBackTheReportingMinutesCreditedBeforeIt() {
        monitoring()                                    // the service started: reporting is credited up to midnight
        val prefs = GlobalContext.get().get<AppPreferences>()
        val key = AppPreferences.PREF_KEY_LIFECYCLE_REPORTING(org.threeten.bp.ZonedDateTime.now().dayOfMonth)
        val credited = prefs.getReportedMinutesTotal(key)
        // the process ends without a stop; the next one creates the provider anew, and the service starts again
        MsgProviderServiceLifecycle(app, GlobalContext.get().get(), GlobalContext.get().get(), prefs).onServiceLifecycleChanged(true, false)
        assertEquals(credited.toFloat(), prefs.getReportedMinutesTotal(key).toFloat(), 1f)
    }

    @Test fun systemInfoIsSentAtStart() {
        monitoring()
        // 71 s of looper time pass before the test reads the SystemInfoMessage and its version
        // code.
        idle(Duration.ofSeconds(71))
        assertEquals(BuildConfig.VERSION_CODE.toLong(), sent("SystemInfoMessage").first()["appVersionCode"])
    }

    @Test fun bluetoothTurnedOffIsSentAtOnce() {
        monitoring()
        // Bluetooth is first reported on, and the test waits for two status messages, which become
        // the before set. off() then keeps only newer messages whose isBlueToothEnabled is false.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        val before = sent("SystemStatusMessage", 2)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        fun off() = (messages("SystemStatusMessage") - before.toSet()).filter { it["isBlueToothEnabled"] == false }
        waitFor { off().isNotEmpty() }
        assertEquals(listOf("SendNow"), off().map { it["_urgency"] })
    }

    @Test fun weatherOfThePhonesPlaceComesFromTheWeatherService() {
        monitoring()
        assertEquals("21.5", sent("WeatherMessage").single()["temperature"])
        // The first request recorded must be the observation request for the last known latitude
        // set in monitoring.
        assertTrue(asked.first().contains("product=observation&latitude=48.85"))
    }

    @Test fun networkChangesAreReported() {
        monitoring()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        val network = ShadowNetwork.newInstance(7)
        // Every registered network callback gets the network with id 7 as available, then with
        // cellular transport. The test expects, among at least two messages, one with Available
        // and Mobile.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, caps) }
        assertTrue(sent("NetworkStatusMessage", 2).any { it["isNetworkConnected"] == "Available" && it["networkType"] == "Mobile" })
    }

    @Test fun nightMotionOnlyInTheCaregiversNightHours() {
        monitoring()
        localHour(2)
        // With start and end both at 3, the test expects no NightMotionMessage for motion at 02:00
        // local time.
        fromCaregiver("SettingsMessageType", "nightStartTime" to 3, "nightEndTime" to 3)
        // 60 events of 1 on the x axis of the linear acceleration sensor.
        sensor(Sensor.TYPE_LINEAR_ACCELERATION, *FloatArray(60) { 1f })
        idle(Duration.ofSeconds(31)); settle()
        assertEquals(0, messages("NightMotionMessage").size)
        // A window from 23 to 6 covers 02:00. The test expects one NightMotionMessage after 31 s,
        // and then exactly one push.
        fromCaregiver("SettingsMessageType", "nightStartTime" to 23, "nightEndTime" to 6)
        idle(Duration.ofSeconds(31))
        assertEquals(true, sent("NightMotionMessage").single()["nightMotionDetected"])
        waitFor { pushes("NightMotionMessage").isNotEmpty() }
        assertEquals(1, pushes("NightMotionMessage").size)
    }

    @Test fun poorSleepIsReportedAtTheFirstMorningMotion() {
        monitoring()
        // Motion at 22:00 local time, then the clock is moved to 10:00. The test expects one
        // SleepMessage with poorSleep true and one push.
        localHour(22)
        sensor(Sensor.TYPE_LINEAR_ACCELERATION, *FloatArray(60) { 1f })
        idle(Duration.ofSeconds(31))
        localHour(10)
        idle(Duration.ofSeconds(61))
        assertEquals(true, sent("SleepMessage").single()["poorSleep"])
        waitFor { pushes("SleepMessage").isNotEmpty() }
        assertEquals(1, pushes("SleepMessage").size)
    }

    @Test fun eachCaregiverGetsTheNightCountedOnce() {
        monitoring(caregivers = 2)
        localHour(22)
        sensor(Sensor.TYPE_LINEAR_ACCELERATION, *FloatArray(60) { 1f })
        idle(Duration.ofSeconds(31))
        localHour(10)
        idle(Duration.ofSeconds(61))
        // The second caregiver's channel is g<id>-1, as named in monitoring.
        val second = root.collection("channels").document("${channel.id}-1")
        waitFor { messages("SleepMessage", second).isNotEmpty() }
        val both = sent("SleepMessage") + messages("SleepMessage", second)
        assertEquals(listOf(1L, 1L), both.map { (it["sleepActivityByHour"] as List<*>)[22] })   // one message each; one poll with motion at 22
    }

    @Test fun stressIsScoredEvery45Minutes() {
        monitoring()
        // At 44 minutes no StressMessage exists yet. Thirty off/on pairs make 60 screen
        // transitions, and 2 more minutes bring the looper past 45 minutes.
        idle(Duration.ofMinutes(44)); settle()
        assertEquals(0, messages("StressMessage").size)
        repeat(30) { app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)) }
        idle(Duration.ofMinutes(2)); settle()
        idle(Duration.ofSeconds(71))
        val stress = sent("StressMessage").single()
        // 60 screen transitions clamp to 10, and only the clamped parts make up the score
        val (anxious, fidget, restless) = listOf("anxiousScore", "fidgetScore", "restlessScore").map { (stress[it] as Number).toFloat() }
        assertEquals(10f, anxious)
        // Example: anxious 10, fidget 4, restless 2 gives 2.5 + 1 + 1 = 4.5; roundToInt rounds the
        // tie up to 5.
        assertEquals((anxious * 0.25f + fidget * 0.25f + restless * 0.5f).roundToInt().toFloat(), (stress["stressScore"] as Number).toFloat())
    }

    @Test fun wornPhoneIsReportedOnTheCaregiversRefresh() {
        monitoring()
        // 60 samples alternating 1 and 1.5. After 6 s the caregiver's tablet sends a refresh, and
        // the test expects one WornMessage with isDeviceWorn true and one push.
        sensor(Sensor.TYPE_ACCELEROMETER, *FloatArray(60) { if (it % 2 == 0) 1f else 1.5f })
        idle(Duration.ofSeconds(6))
        fromCaregiver("PullToRefreshMessage", "_fromDeviceId" to "tablet")
        assertEquals(true, sent("WornMessage").single()["isDeviceWorn"])
        waitFor { pushes("WornMessage").isNotEmpty() }
        assertEquals(1, pushes("WornMessage").size)
    }

    @Test fun wornNeedsFiftySamplesAndAMotionSpreadAbove027() {
        monitoring()
        val worn = GlobalContext.get().get<MsgProviderWorn>()
        // With 40 samples the status stays null. With 400 more, alternating 1 and 1.25, it still
        // stays null.
        sensor(Sensor.TYPE_ACCELEROMETER, *FloatArray(40) { if (it % 2 == 0) 1f else 1.5f })
        idle(Duration.ofSeconds(6))
        assertNull(worn.getLastWornStatus())
        sensor(Sensor.TYPE_ACCELEROMETER, *FloatArray(400) { if (it % 2 == 0) 1f else 1.25f })
        idle(Duration.ofSeconds(6))
        assertNull(worn.getLastWornStatus())
        // A single 1.3 added after those samples makes the test expect worn.
        sensor(Sensor.TYPE_ACCELEROMETER, 1.3f)
        idle(Duration.ofSeconds(6))
        assertEquals(true, worn.getLastWornStatus()!!.mIsDeviceWorn)
    }

    // ThreeTen instrumented follows the clock the test moves on, here by a month
    @Config(instrumentedPackages = ["org.threeten.bp"])
    @Test fun wornCountsOfTheSameDayLastMonthAreNotYesterdays() {
        monitoring()
        val worn = GlobalContext.get().get<MsgProviderWorn>()
        sensor(Sensor.TYPE_ACCELEROMETER, *FloatArray(60) { if (it % 2 == 0) 1f else 1.5f })
        idle(Duration.ofSeconds(6))                     // worn
        sensor(Sensor.TYPE_ACCELEROMETER, *FloatArray(400) { 1f })
        idle(Duration.ofSeconds(455))                   // 90 still checks later: not worn, today's first transition
        assertEquals(false, worn.getLastWornStatus()!!.mIsDeviceWorn)
        // The transition count is stored under a key built from the day of the month only.
        val today = org.threeten.bp.LocalDate.now()
        val prefs = GlobalContext.get().get<AppPreferences>()
        assertEquals(1, prefs.getTotalWornTransitions(AppPreferences.PREF_KEY_WORN_TRANSITIONS(today.dayOfMonth)))
        // From day 10 of a 31-day month this is 31 + 1 = 32 days, landing on day 11 of the next
        // month. Its yesterday is day 10, the same day of the month as the counted transition. The
        // test expects 0 transitions for it.
        ShadowSystemClock.advanceBy(Duration.ofDays(ChronoUnit.DAYS.between(today, today.plusMonths(1).plusDays(1))))
        assertEquals(0, worn.getYesterdayDeviceTransitionCount())   // yesterday has the same day of the month, and no transitions
    }

    @Test fun aMoveOfSeveralHundredMetresIsAReportedLocationChange() {
        monitoring("subscription_gold_v2")
        idle(Duration.ofSeconds(16))
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        for (i in 0..6) {
            // The first three fixes move by 1e-5 degrees, about 1 m, each. From i = 3 the latitude
            // starts at 48.853, about 0.003 degrees or roughly 330 m north. Each fix is followed
            // by 61 s, and the test waits for i + 1 GPS messages.
            shadowOf(lm).simulateLocation(place(if (i < 3) 48.85 + i * 1e-5 else 48.853 + i * 1e-5))
            idle(Duration.ofSeconds(61))
            sent("GPSMessage", i + 1)
        }
        // the extreme weather alerts are asked for once at the start, then again after each change
        val alerts = { asked.count { it.contains("product=alerts") } }
        settle()
        // Waits until the alert requests number one plus the stored location changes, then checks
        // that each change moved more than 300 m.
        waitFor { messages("LocationChangeMessage").let { it.isNotEmpty() && alerts() == 1 + it.size } }
        val changes = messages("LocationChangeMessage")
        assertTrue(changes.isNotEmpty() && changes.all { (it["distanceMoved"] as Double) > 300 })
        assertEquals(1 + changes.size, alerts())
    }
}
