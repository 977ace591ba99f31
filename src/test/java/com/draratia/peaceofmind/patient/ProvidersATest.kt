/*
 * Runs the patient app's message providers end to end under Robolectric. Each test writes a
 * pairing, and optionally a subscription, into the Firestore test store. It then signs the patient
 * in, moves the state machine to monitoring and creates ServiceSensors, feeds one system input,
 * and reads what arrives in the channel's messages collection or in the recorded FirebaseFunctions
 * calls. The inputs are a battery broadcast, sensor events, a location fix, a BLE scan result, an
 * activity transition, Google Fit samples or a weather HTTP answer. Looper time moves only when
 * the main looper is idled, so idle, tick and waitFor advance that clock and poll while background
 * threads post their results back. setUp and tearDown reset Koin, the weather URL, the sensor
 * shadows and the default uncaught exception handler around every test.
 */
package com.draratia.peaceofmind.patient

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import androidx.preference.PreferenceManager
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.providers.MsgProviderFall
import com.draratia.peaceofmind.patient.providers.MsgProviderFitness
import com.draratia.peaceofmind.patient.providers.MsgProviderFall.FallDetectionResult
import com.draratia.peaceofmind.patient.statemachine.PMEvent
import com.draratia.peaceofmind.patient.statemachine.PMStateMachine
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.weather.WeatherInformation
import com.draratia.peaceofmind.sharedlibrary.communication.MobilePlatform
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase.PairingRecord
import com.draratia.peaceofmind.sharedlibrary.communication.getCurrentDeviceId
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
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
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import org.threeten.bp.ZonedDateTime
import java.net.InetAddress
import java.time.Duration
import java.util.Date
import java.util.TimeZone
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON) // the phone's sensors are there before the app builds its readers
class ProvidersATest {
    /**
     * Set by monitoring so that tearDown can destroy the service; it stays null when a test fails
     * before the service is created.
     */
    private var service: ServiceController<ServiceSensors>? = null

    @Before fun setUp() { // the app is made lazily, at the test's first use of it
        stopKoin() // in case a test class run before left its Koin started
        WeatherInformation.weatherUrl = "http://127.0.0.1:9/" // the weather providers call no outside host
        // Only these four sensor types are registered, and they are the only ones the tests send
        // events to.
        listOf(Sensor.TYPE_PRESSURE, Sensor.TYPE_LIGHT, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION)
            .forEach { ShadowSensorManager().addSensor(ShadowSensor.newInstance(it)) }
    }

    @After fun tearDown() {
        try {
            service?.destroy() // its running flags are static
            // Runs the work that destroy posted while Koin is still started. The finally block
            // still stops Koin and clears the handler if destroy throws.
            idle()
        } finally {
            stopKoin()
            Thread.setDefaultUncaughtExceptionHandler(null) // as in a new process: no handler left by the last test's app
        }
    }

    /**
     * A getter, so every use reads the current test's application; with lazy loading, its first
     * call in a test is what builds the app.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The paired channel the patient writes its messages to, and the push relays sent for it. */
    private class Channel(val doc: DocumentReference, val guid: String) {
        // Blocks on nothing: it takes result from the get() task directly, which throws if that
        // task has not completed. Only documents whose _messageType equals type are kept, in the
        // order the store returns them.
        fun messages(type: String): List<Map<String, Any?>> =
            doc.collection("messages").get().result!!.documents.map { it.data!! }.filter { it["_messageType"] == type }

        // Keeps every recorded Cloud Functions call whose data is a map with this messageType and
        // whose guids list contains this channel's guid.
        fun pushes(type: String) = FirebaseFunctions.calls.map { it.data }.filterIsInstance<Map<*, *>>()
            .filter { it["messageType"] == type && guid in (it["guids"] as List<*>) }
    }

    /**
     * From the app's start: a caregiver paired in Firestore (with [sku] as subscription, none = free), the patient
     * signs in, the state machine starts monitoring and the system creates the service, which starts the scheduler.
     */
    private fun monitoring(sku: String? = null, beforeService: () -> Unit = {}): Channel {
        // Eight characters of a random UUID give this test's patient, caregiver, pairing and
        // device documents their own ids within the shared store.
        val id = UUID.randomUUID().toString().take(8)
        // The guid names both the pairing document and the channel document returned at the end.
        val (patient, caregiver, guid) = listOf("p$id", "c$id", "g$id")
        val root = FirebaseFirestore.getInstance().collection("versions").document("v0004_release")
        // The pairing lists getCurrentDeviceId(app) as the patient's device, the same id the app
        // computes for this phone.
        root.collection("pairings").document(guid).set(PairingRecord(guid, patient, listOf(getCurrentDeviceId(app)),
            listOf("phone"), "", "$patient@mail.example", caregiver, "tablet", "$caregiver@mail.example",
            MobilePlatform.Android, MobilePlatform.Android, true, false))
        root.collection("devices").document("d$id")
            .set(mapOf("_caregiverFirebaseId" to caregiver, "caregiver_cloud_messaging_token" to "t$id"))
        // Written only when sku is given; none means the free tier. The expiry is 86_400_000 ms,
        // one day, after now, so it is still in the future for the whole test.
        if (sku != null) root.collection("subscriptions").document("s$id").set(mapOf("_patientFirebaseId" to patient,
            "_caregiverFirebaseId" to caregiver, "subscriptionType" to sku, "purchaseToken" to "x",
            "expirationDate" to Timestamp(Date(System.currentTimeMillis() + 86_400_000)), "subscriptionUpdatedDate" to Timestamp.now()))
        // The Firebase user has to be in place before RepUserInfo reads it on the next line.
        FirebaseAuth.getInstance().currentUser = FirebaseUser(patient, "$patient@mail.example", "Pat")
        GlobalContext.get().get<RepUserInfo>().setLoggedInUserFromFirebase() // as LoginActivity does on sign-in
        // The login event comes only after the user info is set, and idle then runs what the
        // transition posted to the main looper.
        GlobalContext.get().get<PMStateMachine>().transition(PMEvent.OnLoggedIn)
        idle()
        // This hook runs after monitoring has started but before the service exists, so
        // permissions, Bluetooth state, preferences or Google Fit grants set here are in place
        // when the service creates its readers.
        beforeService()
        // Only create() is called, not onStartCommand.
        service = Robolectric.buildService(ServiceSensors::class.java).create()
        idle()
        return Channel(root.collection("channels").document(guid), guid)
    }

    /**
     * idleFor runs every main-looper task due within d and advances the looper clock by d;
     * Duration.ZERO runs only what is due now.
     */
    private fun idle(d: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(d)

    /** Scheduler rounds (interval + the wait for messages) until a batch holding [type] reached Firestore. */
    private fun tick(channel: Channel, type: String): List<Map<String, Any?>> {
        // Each of the three rounds advances the looper by 75 s, then polls up to 150 times. It
        // returns the first non-empty list, and an empty list if no batch of this type arrived in
        // any round.
        repeat(3) { // a message made on a worker thread in one round goes out with the next
            idle(Duration.ofSeconds(75))
            waitFor(150) { channel.messages(type).takeIf { it.isNotEmpty() } }?.let { return it }
        }
        return emptyList()
    }

    /** Runs the main looper until [read] gives non-null (work on IO threads posts back to it). */
    private fun <T> waitFor(times: Int = 400, read: () -> T?): T? {
        // Each try idles the looper, reads, then sleeps 30 ms of wall time; the default 400 tries
        // wait about 12 s before giving up with null.
        repeat(times) { idle(); read()?.let { return it }; Thread.sleep(30) }
        return null
    }

    /** Google Fit installed, and the user let the app read steps. */
    private fun googleFit() {
        // Marks the Google Fit package as installed, then records a signed-in account holding read
        // access to step-count delta, cumulative steps and distance.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.fitness" })
        GoogleSignIn.grantPermissions(app, "fit@mail.example", FitnessOptions.builder().apply {
            listOf(DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_STEP_COUNT_CUMULATIVE, DataType.TYPE_DISTANCE_DELTA)
                .forEach { addDataType(it, FitnessOptions.ACCESS_READ) }
        }.build())
    }

    /**
     * Records one step-count delta sample of count steps at now minus hoursAgo hours; for example,
     * steps(25, 5000) puts 5000 steps 25 h before now.
     */
    private fun steps(hoursAgo: Long, count: Int) = Fitness.recordSample(app, DataType.TYPE_STEP_COUNT_DELTA,
        System.currentTimeMillis() - hoursAgo * 3_600_000, count)

    /**
     * One event goes to every listener of the default sensor of that type, stamped with the
     * current elapsedRealtimeNanos of the test clock.
     */
    private fun sensor(type: Int, vararg values: Float) {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(type), values)
            .setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
    }

    /**
     * Scale 100 makes the level read as a percentage. A sticky broadcast stays available, so a
     * receiver registered afterwards still gets the last value.
     */
    private fun battery(level: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))

    @Test fun batteryLevelReachesTheChannelButASmallChangeIsNotReported() {
        val channel = monitoring()
        // The test expects only the first level: the 5-point drop from 80 to 75 produces no second
        // BatteryMessage.
        battery(80); battery(75)
        assertEquals(listOf(80L), tick(channel, "BatteryMessage").map { it["batteryLevel"] })
    }

    @Test fun belowTheLowValueTheSmallerThresholdAppliesAndCaregiversArePushed() {
        val channel = monitoring("subscription_bronze_v2")
        // Both levels are below the low value; the test expects only 14 in the channel and two
        // BatteryMessage pushes for this channel.
        battery(19); battery(14)
        assertEquals(listOf(14L), tick(channel, "BatteryMessage").map { it["batteryLevel"] })
        assertEquals(2, waitFor { channel.pushes("BatteryMessage").takeIf { it.size == 2 } }?.size)
    }

    @Test fun activityTransitionReachesTheChannel() {
        val channel = monitoring()
        // A walking enter event stamped 61_000_000_000 ns, that is 61 s, before the current
        // elapsed time.
        val walking = ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER,
            SystemClock.elapsedRealtimeNanos() - 61_000_000_000)
        // The test expects deliver to return 1 and the channel to receive Walking as the detected
        // activity.
        assertEquals(1, ActivityRecognitionClient.deliver(app, ActivityTransitionResult(listOf(walking))))
        assertEquals(listOf("Walking"), tick(channel, "ActivityMessage").map { it["detectedActivity"] })
    }

    /**
     * Shared by the two GPS tests. The beforeService hook grants fine location, turns debug
     * settings on and sets the reader switch. One fix at 47.5, 8.5 with 12 m accuracy follows,
     * then scheduler rounds until a HeartbeatMessage batch is stored. The result is every
     * GPSMessage in the channel at that point.
     */
    private fun gpsPositions(readerOn: Boolean): List<Map<String, Any?>> {
        val channel = monitoring {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            // the debug settings: debug on, and the location reader box as DialogDisableProviders writes it
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppPreferences.PREF_KEY_DEBUG_SETTING, true).commit()
            GlobalContext.get().get<AppPreferences>().debugGPSReaderEnabled = readerOn
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.5; longitude = 8.5; accuracy = 12f; time = System.currentTimeMillis() })
        tick(channel, "HeartbeatMessage")
        return channel.messages("GPSMessage")
    }

    @Test fun gpsPositionReachesTheChannel() {
        assertEquals(listOf(47.5), gpsPositions(readerOn = true).map { it["lat"] })
    }

    @Test fun theGpsReaderSwitchedOffInTheDebugSettingsSendsNoPosition() {
        assertEquals(emptyList<Any>(), gpsPositions(readerOn = false))
    }

    @Test fun pressureAndLightReachTheChannel() {
        val channel = monitoring()
        sensor(Sensor.TYPE_PRESSURE, 1013.27f)
        sensor(Sensor.TYPE_LIGHT, 250f)
        // Advances the looper clock 51 s past the two readings before the scheduler rounds start.
        idle(Duration.ofSeconds(51))
        // single() fails if more or fewer than one EnvironmentMessage arrived. The expected 1013.3
        // is the 1013.27 reading at one decimal.
        val sent = tick(channel, "EnvironmentMessage").single()
        assertEquals(listOf(1013.3, 250.0), listOf(sent["insidePressure"], sent["light"]))
    }

    @Test fun beaconReadingReachesTheChannelAndAHotRoomIsPushed() {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // Bluetooth is switched on in the hook, before the service exists, so that an active scan
        // is registered when the test looks for it.
        val channel = monitoring("subscription_gold_v2") { shadowOf(adapter).setState(BluetoothAdapter.STATE_ON) }
        // Ruuvi format 5: 30.0 °C, 50 % humidity, 3000 mV
        val data = byteArrayOf(5, 0x17, 0x70, 0x4E, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0xAF.toByte(), 0)
        // A single advertising structure: its length byte is data.size + 3, covering the type
        // byte, the two company identifier bytes and the payload. Type 0xFF marks
        // manufacturer-specific data.
        val record = ScanRecord.parseFromBytes(byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), 0x99.toByte(), 0x04) + data)
        // The result is attributed to a fixed device address, with an RSSI of -60 dBm, stamped at
        // the current elapsed time.
        val result = ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), record, -60, SystemClock.elapsedRealtimeNanos())
        // Hands the scan result to the PendingIntent of the one active scan, which is how results
        // of PendingIntent-based scans reach the app.
        shadowOf(adapter.bluetoothLeScanner).activeScans.single().pendingIntent()!!.send(app, 0, Intent()
            .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, 1)
            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result)))
        idle()
        assertEquals(listOf(30.0), tick(channel, "BeaconMessage").single()["insideTemperature"])
        // Besides the stored reading, the test expects exactly one BeaconMessage push for this
        // channel.
        assertEquals(1, channel.pushes("BeaconMessage").size)
    }

    @Test fun weatherAlertFromTheWeatherServiceReachesTheChannel() {
        val server = MockWebServer()
        // Requests whose path contains product=alerts get one Storm alert; every other path gets
        // the sunny observation.
        server.setDispatcher(object : Dispatcher() { // alerts, and the observation the other weather provider asks for
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if ("product=alerts" in request.path) """{"alerts":{"city":"Bern","country":"CH","state":"BE","timezone":1,
                    "alerts":[{"type":1,"description":"Storm","timeSegment":[{"segment":"night","day_of_week":"Monday"}]}]}}"""
                else """{"observations":{"location":[{"observation":[{"temperature":"20","city":"Bern","country":"CH",
                    "state":"BE","iconName":"sunny","iconLink":"x","windSpeed":"3","humidity":"50","barometerPressure":"1013",
                    "description":"Sunny"}]}]}}""")
        })
        // Port 0 lets the system pick a free port, read back below as server.port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Kept so that the finally block can point the weather URL back at the unreachable address
        // set in setUp.
        val default = WeatherInformation.weatherUrl
        try {
            WeatherInformation.weatherUrl = "http://127.0.0.1:${server.port}/weather/1.0/report.json"
            // The last known location is set before the service is created, so the weather
            // providers have a place to ask about.
            val channel = monitoring("subscription_gold_v2") {
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(
                    LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.9; longitude = 7.4 })
            }
            // Gives the weather providers 15 s of looper time before the test polls for the
            // extreme-weather push and then for the stored message.
            idle(Duration.ofSeconds(15))
            assertNotNull(waitFor(400) { channel.pushes("ExtremeWeatherMessage").firstOrNull() })
            assertEquals("Bern", tick(channel, "ExtremeWeatherMessage").first()["city"])
        } finally {
            WeatherInformation.weatherUrl = default
            server.shutdown()
        }
    }

    @Test fun stepsFromGoogleFitReachTheChannelAndAFarLowerDayIsPushedAsFewerSteps() {
        val channel = monitoring("subscription_bronze_v2") { googleFit() }
        // The previous fitness push is set to one day ago.
        GlobalContext.get().get<MsgProviderFitness>().lastNotificationTime = ZonedDateTime.now().minusDays(1) // last push
        // Today 1000 steps, one hour ago; then 5000 steps at 25, 49, 73 and 97 hours ago. That is
        // an average of 5000 per earlier day, so today is 20 % of it, 80 % lower.
        steps(1, 1000); (1L..4L).forEach { steps(24 * it + 1, 5000) } // today a fifth of the usual
        assertEquals(1000L, tick(channel, "FitnessMessage").first()["dailyStepTotal"])
        // The expected push title is the string resource formatted with 80, the percentage worked
        // out above.
        assertEquals(app.getString(R.string.minimum_ratio_step_title, 80),
            waitFor { channel.pushes("FitnessMessage").singleOrNull() }?.get("messageTitle"))
    }

    @Test fun hoursWithoutStepsInTheAfternoonReachTheChannelAsInactivity() {
        val zone = TimeZone.getDefault()
        // an afternoon hour here, whatever the time of the run
        val offset = ((15 - System.currentTimeMillis() / 3_600_000 % 24 + 36) % 24) - 12
        TimeZone.setDefault(TimeZone.getTimeZone(if (offset >= 0) "GMT+$offset" else "GMT$offset"))
        try {
            val channel = monitoring { googleFit() }
            // At 15:00 local time, a sample 8 h back lies at 07:00; the test expects at least 5
            // hours since the last walk.
            steps(8, 500)
            assertTrue((tick(channel, "InactivityMessage").first()["hoursSinceLastWalk"] as Long) >= 5)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    // The fall rules measure minutes with ThreeTen's clock: instrumented, it follows the looper clock the test advances
    @Config(instrumentedPackages = ["org.threeten.bp"])
    @Test fun fallWhileTheScreenIsOffReachesTheChannelAtOnce() {
        val channel = monitoring()
        // The screen-off broadcast, then 3 minutes of looper time, come before any motion.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle(Duration.ofMinutes(3))
        // a hard peak, then lying still, tilted (not flat, not upright)
        for (i in 0..270) {
            sensor(Sensor.TYPE_LINEAR_ACCELERATION, 0.1f, 0.1f, if (i == 10) 30f else 0.1f)
            sensor(Sensor.TYPE_ACCELEROMETER, 0f, 3f, 9f)
        }
        idle(Duration.ofSeconds(5))
        // The test expects exactly one FallMessage, carrying the peak value 30.
        assertEquals(30L, waitFor { channel.messages("FallMessage").takeIf { it.isNotEmpty() } }?.single()?.get("fallDetected"))
    }

    @Test fun onlyAnAccelerationPeakAtTheFallThresholdIsLookedAtAsAFall() {
        monitoring()
        val fall = GlobalContext.get().get<MsgProviderFall>()
        // 300 events of 20 on z; the test expects LowIntensity to be the only key in the
        // statistics.
        repeat(300) { sensor(Sensor.TYPE_LINEAR_ACCELERATION, 0.5f, 0.5f, 20f) }  // 20 < the 25 threshold
        idle(Duration.ofSeconds(5))
        waitFor { fall.fallDetectionStatistics.takeIf { it.isNotEmpty() } }
        assertEquals(setOf(FallDetectionResult.LowIntensity), fall.fallDetectionStatistics.keys)
        sensor(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, 25f) // at the threshold: on to the next check, the screen
        idle(Duration.ofSeconds(5))
        waitFor { fall.fallDetectionStatistics.takeIf { it.size > 1 } }
        // The one event at 25 adds ScreenOn as a second key beside LowIntensity.
        assertEquals(setOf(FallDetectionResult.LowIntensity, FallDetectionResult.ScreenOn), fall.fallDetectionStatistics.keys)
    }
}
