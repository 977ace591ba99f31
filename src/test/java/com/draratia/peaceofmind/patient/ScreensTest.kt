/*
 * Drives the patient app's main screens under Robolectric against the Firebase, Koin and Google
 * Fit APIs the app uses. Each test seeds a pairing, a subscription and a caregiver device in
 * Firestore, walks the launch chain from IntroActivity to the screen it wants, then taps through
 * one feature and checks views, toasts, started intents, stored documents or recorded
 * cloud-function calls. The helpers share the service and screen controllers, so turn() can
 * rebuild the current screen and tearDown() can destroy the service. Waiting goes through await(),
 * which polls a condition while advancing the main looper, because some work finishes on other
 * threads.
 */
package com.draratia.peaceofmind.patient

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.draratia.peaceofmind.patient.activity.IntroActivity
import com.draratia.peaceofmind.patient.activity.MainActivity
import com.draratia.peaceofmind.patient.activity.UpdateActivity
import com.draratia.peaceofmind.patient.chart.PatientBarChart
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.providers.MessageProviderType
import com.draratia.peaceofmind.patient.statemachine.PMState
import com.draratia.peaceofmind.patient.statemachine.PMStateMachine
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.PermissionHelper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import java.time.Duration
import java.util.Date
import java.util.UUID

/** Daily summaries, dashboard, settings and its debug dialogs, about, support and the update prompt (issue 14). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * An eight-character random suffix is built into every id, e-mail, name and document key
     * below, so one test's data cannot be mistaken for documents written by another test.
     */
    private val n = UUID.randomUUID().toString().take(8)
    private val uid = "scr-$n"
    private val email = "$uid@example.com"
    private val cg = "cg-$n"
    /**
     * The pairing guid is both the pairing document's id and the channel id under which messages
     * and daily summaries are stored.
     */
    private val guid = "P:$n"
    /**
     * Every Firestore path in these tests hangs off this versioned document; it is a getter, so it
     * is evaluated on each access rather than when the test object is built.
     */
    private val root get() = FirebaseFirestore.getInstance().collection("versions").document("v0004_release")
    /**
     * Set only by runService(); tearDown() destroys it so that no sensor service outlives its
     * test.
     */
    private var service: ServiceController<ServiceSensors>? = null
    /**
     * The controller of the screen startApp() stopped at, replaced on each turn() so that a later
     * turn recreates the newest instance.
     */
    private var screen: ActivityController<Activity>? = null

    /** Each test is one process: no service running or requested before, none left after. */
    @Before fun freshProcess() { ServiceSensors.isRunning.set(false); ServiceSensors.requestedRunState.set(false) }

    /**
     * Order matters here: the service is destroyed and its queued work is run while Koin still
     * holds the app's objects, and Koin is stopped last.
     */
    @After fun tearDown() {
        service?.destroy()
        idle()
        FirebaseAuth.getInstance().currentUser = null
        // Empty server values followed by fetchAndActivate() clear any threshold a test set, such
        // as the forced update version used in the update test.
        FirebaseRemoteConfig.getInstance().run { setServerValues(emptyMap()); fetchAndActivate() }
        freshProcess()
        stopKoin()
        Thread.setDefaultUncaughtExceptionHandler(null) // as in a new process: no handler left by the last test's app
    }

    /**
     * A summary is stored under the date it was generated and describes the day before, so the
     * calendar is expected to show it one day earlier than its document date.
     */
    @Test fun summaryCalendarShowsStoredDaysOpensTheirDetailAndToastsAnEmptyDay() {
        val month = LocalDate.now().withDayOfMonth(1)
        summary(month.plusDays(2), steps = 4321)            // generated on the 3rd: the summary of the 2nd
        // A second summary in the previous month: generated on the 11th, so it is expected on the
        // 10th, which is prev.plusDays(9) further down.
        summary(month.minusMonths(1).plusDays(10), steps = 77)
        val main = startApp()
        // Setting selectedItemId on the bar switches tabs the same way a tap on the item would.
        main.findViewById<BottomNavigationView>(R.id.main_navigation).selectedItemId = R.id.navigation_daily_summary
        // The header stays empty until the calendar has bound its month, so the wait ends only
        // once it has text.
        val title = await("calendar") { main.findViewById<TextView>(R.id.date_display_date)?.takeIf { it.text.isNotEmpty() } }
        // The expected header is the first three letters of the month's enum name plus the year;
        // for a month named MARCH it starts with "MAR ".
        assertEquals(month.month.name.take(3) + " " + month.year, title.text.toString())

        day(main, month.plusDays(1)).performClick()
        val dialog = await("summary dialog") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertEquals("4321", dialog.findViewById<TextView>(R.id.summary_step_count).text.toString())
        // The outside time comes from locationMinutesSpentAway, which is 95 in the seeded summary;
        // only the leading number is checked, not the unit text after it.
        assertTrue(dialog.findViewById<TextView>(R.id.summary_outside_spent_time).text.startsWith("95 "))
        // One bar per hour: the seeded fitnessStepHistoryByHour holds 24 values.
        assertEquals(24, dialog.findViewById<PatientBarChart>(R.id.summary_24_hour_chart).data!!.dataSets[0].entries.size)
        dialog.findViewById<Button>(R.id.daily_detail_close).performClick(); idle()

        day(main, month.plusDays(4)).performClick(); idle()  // a day with no summary
        assertEquals(main.getString(R.string.do_not_have_daily_summary_on_date_text), ShadowToast.getTextOfLatestToast())

        // Going back one month rebinds the same header view, so the title captured earlier is
        // simply read again.
        main.findViewById<View>(R.id.calendar_prev_button).performClick(); idle()
        val prev = month.minusMonths(1)
        assertEquals(prev.month.name.take(3) + " " + prev.year, title.text.toString())
        day(main, prev.plusDays(9)).performClick()
        val shown = await("previous month's summary") {
            // The wait also demands the step count 77, so the dialog left over from the current
            // month cannot satisfy it.
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<TextView>(R.id.summary_step_count)?.text?.toString() == "77" }
        }

        turn()                                              // the open summary comes back, and its close button still works
        // The identity check it !== shown is needed because the recreated activity must show a new
        // dialog object; the one from before the turn does not count.
        val again = await("summary after turning") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it !== shown } }
        assertEquals("77", again.findViewById<TextView>(R.id.summary_step_count).text.toString())
        again.findViewById<Button>(R.id.daily_detail_close).performClick(); idle()
        assertFalse(again.isShowing)
    }

    @Test fun dashboardShowsTheNameBatteryPromptAndEncourageInstallText() {
        val main = startApp(full = false)                    // only an e-mail invitation so far
        val name = await("dashboard") { main.findViewById<TextView>(R.id.main_signin_name)?.takeIf { it.text.isNotEmpty() } }
        // The name is the display name startApp() gives the signed-in Firebase user.
        assertEquals("Pat $n", name.text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.dashboard_text_encourage_install).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.optimization_disable_text).visibility)
        main.findViewById<Button>(R.id.optimization_disable_button).performClick()
        // The button is expected to open the system's battery optimization list;
        // nextStartedActivity also removes that intent from the shadow's record.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun settingsShowDetailsClearPreferencesAndSignOut() {
        val main = startApp(debug = true)
        val settings = openSettings(main)
        // Each summary shows a value from the seeded pairing or the signed-in user: the pairing
        // guid here, then the Firebase uid, then the device id held by AppPreferences.
        assertEquals(guid, pref(settings, R.string.preference_key_pairing_guid).summary)
        assertEquals(uid, pref(settings, R.string.preference_key_firebase_id).summary)
        assertEquals(get<AppPreferences>().deviceID, pref(settings, R.string.preference_key_device_id).summary)
        assertTrue(pref(settings, R.string.pref_caregiver_devices_key).summary.toString().contains("cg phone $n"))
        // The seeded subscription type subscription_gold_v2 is expected to map to index 3 of
        // subscription_level_text.
        assertEquals(app.resources.getStringArray(R.array.subscription_level_text)[3],   // gold
            pref(settings, R.string.pref_caregiver_subscription_max_level_key).summary)
        // startApp(debug = true) stored the debug flag this category is expected to follow.
        assertTrue(pref(settings, R.string.preference_key_category_debug).isVisible)

        // This preference is looked up by a literal key rather than a string resource.
        click(settings.findPreference<Preference>("pref_key_clear_shared_preferences")!!)
        assertEquals("Shared preferences cleared", ShadowToast.getTextOfLatestToast())
        // Clearing also wipes the EULA flag that startApp() had set.
        assertFalse(get<AppPreferences>().isEulaAccepted())
        assertTrue(pref(settings, R.string.pref_sign_out_key).isVisible)   // the debug setting is on
        click(pref(settings, R.string.pref_sign_out_key))
        // Sign-out is checked on both sides, Firebase having no user and the state machine back at
        // WaitingForLogin; await polls because the sign-out may finish after the click returns.
        await("signed out") { FirebaseAuth.getInstance().currentUser == null && get<PMStateMachine>().state == PMState.WaitingForLogin }
    }

    @Test fun fakeMessageIsSentPushedAndListed() {
        val main = startApp(debug = true)
        val settings = openSettings(main)
        click(pref(settings, R.string.preference_key_send_fake_message))
        val send = fragmentDialog(main, "DialogSendMessageList")
        // The 9 typed here as the battery level must show up in the stored message, in the push
        // call's data and in the listed text.
        send.findViewById<EditText>(R.id.battery_message_value_edit_text).setText("9")
        send.findViewById<Button>(R.id.battery_message_send_button).performClick()
        val doc = await("message in the channel") {
            // The message is searched for in the pairing's channel by its _messageType field,
            // because the test does not know its document id.
            root.collection("channels").document(guid).collection("messages").get().result.documents
                .firstOrNull { it.get("_messageType") == "BatteryMessage" }
        }
        assertEquals(9, (doc.get("batteryLevel") as Number).toInt())
        // A push call matches only if it is addressed to this test's pairing guid, so a recorded
        // call for another pairing is skipped; toList() copies the record before it is searched.
        val push = await("push") { FirebaseFunctions.calls.toList().firstOrNull { it.name == "sendPushNotification" && (it.data as Map<*, *>)["guids"] == listOf(guid) } }
        assertEquals("BatteryMessage", (push.data as Map<*, *>)["messageType"])
        assertEquals("Message is send for messageType = BatteryMessage", ShadowToast.getTextOfLatestToast())

        click(pref(settings, R.string.preference_key_show_sent_messages))
        val list = fragmentDialog(main, "DialogMessageList")
        // The whole view tree of the list dialog is searched for a line holding the field name and
        // its value.
        assertTrue(texts(list.window!!.decorView).any { it.contains("batteryLevel = 9") })

        val turned = turn()                                 // the send dialog comes back; the list, which has lost its source, closes
        fragmentDialog(turned, "DialogSendMessageList")
        assertTrue((turned as MainActivity).supportFragmentManager.findFragmentByTag("DialogMessageList") == null)
    }

    @Test fun disabledProviderIsStoppedAndRestartedByTheScheduler() {
        val main = startApp(debug = true)
        // The scheduler starts its providers only inside the running service, so the service
        // MainActivity asked for is started first.
        runService()
        val scheduler = get<PatientMessageScheduler>()
        // The provider object is kept so that the same instance can be checked after it is
        // switched off and on.
        val battery = await("battery provider started") {
            scheduler.filteredProviders.firstOrNull { it.messageProviderType == MessageProviderType.BatteryMessageProvider && it.providerStarted }
        }
        click(pref(openSettings(main), R.string.preference_key_disable_providers))
        // The checkbox is found by its label among all views of the dialog, walked in tree order.
        val box = fragmentDialog(main, "DialogDisableProviders").window!!.decorView
            .let { all(it) }.filterIsInstance<CheckBox>().first { it.text == "BatteryMessageProvider" }
        // One click disables the provider: the scheduler stops it and drops it from
        // filteredProviders; the second click brings the same object back and starts it again.
        box.performClick(); idle()
        assertFalse(battery.providerStarted || battery in scheduler.filteredProviders)
        box.performClick(); idle()
        assertTrue(battery.providerStarted && battery in scheduler.filteredProviders)

        val again = fragmentDialog(turn(), "DialogDisableProviders").window!!.decorView   // the phone turns
            .let { all(it) }.filterIsInstance<CheckBox>().first { it.text == "BatteryMessageProvider" }
        // After the turn, the recreated dialog's checkbox must still reach the scheduler that was
        // fetched before the turn.
        again.performClick(); idle()
        assertFalse(battery.providerStarted || battery in scheduler.filteredProviders)
    }

    @Test fun aboutShowsAttributionsAndOpensThePrivacyPolicy() {
        val main = startApp()
        shadowOf(main).clickMenuItem(R.id.menu_about)
        // An empty tag makes fragmentDialog() take the last showing DialogFragment, whatever its
        // tag.
        var about = fragmentDialog(main, "") as androidx.appcompat.app.AlertDialog
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.about_patient_build_type_text)!!.visibility)
        // The positive button is expected to open the attributions dialog, and the negative one,
        // tested next, the privacy policy page.
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        await("attributions") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.attribution_google) }
        // A fresh about dialog is opened so that its other button can be tested.
        shadowOf(main).clickMenuItem(R.id.menu_about)
        about = fragmentDialog(main, "") as androidx.appcompat.app.AlertDialog
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle()
        // The privacy page is expected to open as an ACTION_VIEW intent with the policy URI as its
        // data.
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://app-vendor.example/privacy%20policy.html"), view.data)
    }

    @Test fun supportSendsTheNoteByEmail() {
        val main = startApp()
        shadowOf(main).clickMenuItem(R.id.menu_support)
        val dialog = await("support dialog") { ShadowDialog.getLatestDialog()?.takeIf { it.findViewById<View>(R.id.support_ed_text) != null } }
        val send = dialog.findViewById<Button>(R.id.dialogSendBtn)
        // Send starts out disabled while the note is still empty.
        assertFalse(send.isEnabled)
        dialog.findViewById<EditText>(R.id.support_ed_text).setText("help $n")
        send.performClick()
        // The call is matched by its message text, which carries this test's suffix.
        val call = await("sendEmail") { FirebaseFunctions.calls.toList().firstOrNull { it.name == "sendEmail" && (it.data as Map<*, *>)["message"] == "help $n" } }
        // The e-mail call is expected to carry the seeded pairing's guid as well as the note.
        assertEquals(guid, (call.data as Map<*, *>)["guid"])
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.support_sent_text_view).visibility)
    }

    @Test fun requiredUpdateNotifiesWhileMainIsDownAndPromptsOnMain() {
        // Only Firestore is seeded and no screen is started, so the remote-config check has to run
        // while no MainActivity exists.
        seed(full = true)
        // A required version that the app is expected to treat as newer than its own.
        FirebaseRemoteConfig.getInstance().setServerValues(mapOf("UpdateVersionForcePatient" to 99999))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(63))   // the next remote-config check
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification may be posted after the looper has run, so its arrival is awaited.
        val note = await("update notification") { nm.allNotifications.firstOrNull() }
        assertEquals(app.getString(R.string.update_activity_force_update_message), shadowOf(note).contentText)

        // stopAt makes startApp() return the UpdateActivity the launch chain reaches instead of
        // going on to MainActivity.
        val prompt = startApp(stopAt = UpdateActivity::class.java)
        assertTrue(prompt is UpdateActivity)
        // The cast yields null for a dialog of another type, so the wait goes on until the
        // AppCompat alert shows.
        val dialog = await("update prompt") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as? androidx.appcompat.app.AlertDialog }
        assertEquals(app.getString(R.string.update_activity_force_update_message),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    // ---- the caregiver app's data, the patient's phone, waiting ----

    private fun seed(full: Boolean) {
        // The pairing document, keyed by guid, links the patient uid and this device's id to the
        // caregiver; with full false the caregiver id is left empty.
        root.collection("pairings").document(guid).set(mapOf(
            "pairing_guid" to guid, "_patientFirebaseId" to uid, "patient_device_ids" to listOf(getDeviceId()),
            "patient_device_names" to listOf("phone"), "patient_email" to email, "patient_phone_number" to "",
            "_caregiverFirebaseId" to if (full) cg else "", "caregiver_email" to "$cg@example.com",
            "caregiver_device_name" to "cg phone $n", "patient_mobile_platform" to "Android",
            "caregiver_mobile_platform" to "Android", "getting_daily_updates" to true,
            "forced_subscribed_level" to "membership_free", "new_record" to false))
        // A gold subscription for the same patient and caregiver that expires one day (86,400,000
        // ms) from now, so it is still current while the test runs.
        root.collection("subscriptions").document("s-$n").set(mapOf(
            "_patientFirebaseId" to uid, "_caregiverFirebaseId" to cg, "purchaseToken" to "t-$n",
            "subscriptionType" to "subscription_gold_v2", "subscriptionUpdatedDate" to Timestamp.now(),
            "expirationDate" to Timestamp(Date(System.currentTimeMillis() + 86_400_000L))))
        // A caregiver device entry holding a messaging token, keyed to the caregiver id cg.
        root.collection("devices").document("cd-$n").set(mapOf("_caregiverFirebaseId" to cg, "caregiver_cloud_messaging_token" to "tok-$n"))
    }

    /**
     * The pairing uses the id from the shared library's device-id helper, so it names the device
     * the test runs as.
     */
    private fun getDeviceId() = com.draratia.peaceofmind.sharedlibrary.communication.getCurrentDeviceId(app)

    /** A daily summary the backend wrote at noon of [generated] (it describes the day before). */
    private fun summary(generated: LocalDate, steps: Long) {
        // The document id is the generation date's ISO text, so a summary generated on the 3rd is
        // stored under a key ending in -03.
        root.collection("channels").document(guid).collection("dailySummaries").document("$generated").set(mapOf(
            "_patientFirebaseId" to uid,
            "_timeGenerated" to Timestamp(Date(generated.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())),
            "locationMinutesSpentAway" to 95L, "activityTotalVehicleTimeMinutes" to 20L, "stressScreenUseTotal" to 130L,
            "fitnessStepCountTotal" to steps, "fitnessRatioTodayStepsToLast30Days" to 1.4,
            "fitnessStepHistoryByHour" to List(24) { it * 10L }))
    }

    /** A returning patient (signed in; permissions, background warning, Google Fit done) opens the app. */
    private fun startApp(full: Boolean = true, debug: Boolean = false, stopAt: Class<out Activity> = MainActivity::class.java): Activity {
        seed(full)
        val koin = GlobalContext.get()
        // Every permission PermissionHelper lists is granted, so the permissions screen does not
        // halt the chain.
        shadowOf(app).grantPermissions(*koin.get<PermissionHelper>().getPermissionsList().toTypedArray())
        // The EULA and the background warning are marked as accepted, so the intro and warning
        // screens pass straight through.
        koin.get<AppPreferences>().run { setEulaAccepted(true); backgroundWarningAccepted = true }
        if (debug) androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(AppPreferences.PREF_KEY_DEBUG_SETTING, true).commit()
        // Fit counts as installed once a package with its name is known to the package manager.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.fitness" })
        // The account gets read access to the five Fit data types listed next, so the Fit
        // permission screen finds them granted.
        val fit = FitnessOptions.builder()
        listOf(DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_STEP_COUNT_CUMULATIVE, DataType.TYPE_DISTANCE_DELTA,
            DataType.AGGREGATE_STEP_COUNT_DELTA, DataType.AGGREGATE_DISTANCE_DELTA).forEach { fit.addDataType(it, FitnessOptions.ACCESS_READ) }
        GoogleSignIn.grantPermissions(app, email, fit.build())
        FirebaseAuth.getInstance().currentUser = FirebaseUser(uid, email, "Pat $n")
        var intent = Intent(app, IntroActivity::class.java)
        // Each pass builds the screen the last intent named; the loop ends at the first living
        // instance of stopAt and otherwise waits for the next started activity, so a chain that
        // never reaches stopAt ends only when await times out.
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
            // A screen that finishes in onCreate is a redirect, and like on a phone it is never
            // started or shown.
            if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
            val activity = controller.get()
            // screen is set here so that turn() recreates this very screen.
            if (stopAt.isInstance(activity) && !activity.isFinishing) { idle(); screen = controller; return activity }
            intent = await("screen after ${activity.javaClass.simpleName}") { shadowOf(app).nextStartedActivity }
            idle() // as on a phone, the main thread runs what is queued (a posted LiveData value) before the next screen is created
        }
    }

    /** The phone turns: the system creates the screen again, with the dialogs it keeps. */
    private fun turn(): Activity { screen = screen!!.recreate(); idle(); return screen!!.get() }

    /** The system starts the monitoring service MainActivity asked for. */
    private fun runService() {
        // The intent MainActivity passed to startService, taken from the shadow's record of
        // started services.
        val intent = await("service start") { shadowOf(app).nextStartedService }
        com.draratia.peaceofmind.patient.weather.WeatherInformation.weatherUrl = "http://127.0.0.1:9/" // no outside calls
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        service = Robolectric.buildService(ServiceSensors::class.java, intent).create().startCommand(0, 1)
        idle()
    }

    /** The settings tab is hidden in the bar; the app's navigation opens it. */
    private fun openSettings(main: Activity): PreferenceFragmentCompat {
        // The preference fragment is a child of the navigation host, so it is searched for there
        // and not in the activity's own fragment manager.
        main.findViewById<BottomNavigationView>(R.id.main_navigation).selectedItemId = R.id.navigation_setting
        return await("settings") {
            (main as MainActivity).supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
                ?.childFragmentManager?.fragments?.firstOrNull { it is PreferenceFragmentCompat } as PreferenceFragmentCompat?
        }
    }

    /**
     * The !! fails the test with a NullPointerException when no preference with the key's text is
     * in the screen.
     */
    private fun pref(settings: PreferenceFragmentCompat, key: Int): Preference = settings.findPreference(app.getString(key))!!

    private fun click(p: Preference) { p.performClick(); idle() }

    /**
     * Takes the last DialogFragment with the tag whose dialog is showing, and waits until there is
     * one.
     */
    private fun fragmentDialog(main: Activity, tag: String): Dialog = await("dialog $tag") {
        (main as MainActivity).supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
            .lastOrNull { tag.isEmpty() || it.tag == tag }?.dialog?.takeIf { it.isShowing }
    }

    /** The cell of [date] in the calendar grid. */
    private fun day(main: Activity, date: LocalDate): View {
        val grid = main.findViewById<GridView>(R.id.calendar_grid)
        // The adapter position of date minus the first visible position gives the child index;
        // first() throws if the month shown does not contain the date.
        val pos = (0 until grid.adapter.count).first { grid.adapter.getItem(it) == date }
        return grid.getChildAt(pos - grid.firstVisiblePosition).findViewById(R.id.calendar_day_main_text)
    }

    /**
     * Depth-first, each parent listed before its children.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(v: View) = all(v).filterIsInstance<TextView>().map { it.text.toString() }

    private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    /**
     * Advances the main looper's clock by 20 ms and runs the tasks due in that time, which also
     * lets short delayed posts fire.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * Polls up to 400 times, with 20 ms of looper time and 25 ms of real sleep between tries,
     * about 10 s of wall time; a Boolean false counts as not yet, so the same wait serves both
     * predicates and lookups.
     */
    private fun <T : Any> await(what: String, get: () -> T?): T {
        repeat(400) {
            get()?.takeIf { it != false }?.let { return it }
            idle()
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }
}
