/*
 * Drives the patient app end to end under Robolectric. Each test seeds pairing or request
 * documents under one version root, walks from a launch intent through the screens to MainActivity
 * with permissions, preferences, Google Fit and sign-in already granted, and then taps views and
 * dialog buttons. Results are polled from the UI, Firestore documents and recorded
 * sendGenericEmail calls through await, which runs the main looper between tries so that listeners
 * and posted work advance. SendBird deletions go to a MockWebServer swapped into
 * SendBirdApiPlatformHelper, and tearDown restores that URL and stops Koin.
 */
package com.draratia.peaceofmind.patient

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draratia.peaceofmind.patient.activity.IntroActivity
import com.draratia.peaceofmind.patient.activity.MainActivity
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.PermissionHelper
import com.draratia.peaceofmind.sharedlibrary.communication.getCurrentDeviceId
import com.draratia.peaceofmind.sharedlibrary.utils.SendBirdApiPlatformHelper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.squareup.okhttp.mockwebserver.MockResponse
import com.squareup.okhttp.mockwebserver.MockWebServer
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The caregivers tab and the pairing jobs, driven from the app's start with a signed-in patient. */
@RunWith(RobolectricTestRunner::class)
class CaregiversTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Base-36 nanoTime gives each test instance its own suffix, so the uid, caregiver e-mails and
     * document ids it writes and queries do not collide with another test's.
     */
    private val n = System.nanoTime().toString(36)
    private val uid = "pt-$n"
    private val email = "pt-$n@example.com"
    /**
     * Every pairing and request document the tests seed and read lives under this version
     * document; the getter resolves the Firestore instance on each use.
     */
    private val root get() = FirebaseFirestore.getInstance().collection("versions").document("v0004_release")
    private val sendBird = MockWebServer()
    /**
     * The original delete URL, kept so tearDown can put it back after serveSendBird points the
     * helper at the local server.
     */
    private val sendBirdUrl = SendBirdApiPlatformHelper.deleteUserUrl
    private var served = false
    /**
     * Set by startApp to the controller of the MainActivity it reached, for tests that deliver a
     * new intent to the running activity.
     */
    private var mainController: ActivityController<*>? = null

    @After fun tearDown() {
        stopKoin()
        SendBirdApiPlatformHelper.deleteUserUrl = sendBirdUrl
        if (served) sendBird.shutdown()
    }

    // ---- listing and the tab rules ----

    @Test fun listsFullAndEmailOnlyCaregivers() {
        record("full-$n@example.com", caregiverUid = "cg-$n")
        record("mail-$n@example.com")
        val main = startApp()
        openTab(main, R.id.navigation_caregivers)
        assertEquals(listOf("full-$n@example.com"), rowEmails(main, R.id.fully_paired_caregivers_listview))
        assertEquals(listOf("mail-$n@example.com"), rowEmails(main, R.id.partially_paired_caregivers_listview))
        assertTrue(navItemEnabled(main, R.id.navigation_chat))
        // back on the dashboard, a caregiver's new request opens the caregivers tab again
        main.onBackPressedDispatcher.onBackPressed()
        // Reaching the dashboard first means the later switch to the caregivers tab can only come
        // from the new request.
        await("dashboard") { main.currentTab() == R.id.navigation_dashboard }
        request("back-$n@example.com")
        await("caregivers tab for the request") { main.currentTab() == R.id.navigation_caregivers }
    }

    @Test fun firstPairingShowsDashboardAndPopupAndTheLastRemovalGoesBackToCaregivers() {
        val main = startApp()
        // With no pairing at all, only the caregivers tab is reachable and the dashboard item
        // stays disabled.
        await("caregivers tab only") { main.currentTab() == R.id.navigation_caregivers && !navItemEnabled(main, R.id.navigation_dashboard) }

        // The first record lands while MainActivity runs; it has no caregiver id, so the popup
        // shows the partial-pairing text and chat stays disabled.
        val guid = record("first-$n@example.com")
        val popup = await("first-pairing popup") { popupText(main) }
        assertTrue(popup.contains(main.getString(R.string.new_pairing_popup_text3_partial)))
        assertEquals(R.id.navigation_dashboard, main.currentTab())
        assertTrue(navItemEnabled(main, R.id.navigation_dashboard))
        assertFalse(navItemEnabled(main, R.id.navigation_chat))

        root.collection("pairings").document(guid).delete()
        await("back to the caregivers tab") { main.currentTab() == R.id.navigation_caregivers && !navItemEnabled(main, R.id.navigation_dashboard) }
    }

    // ---- inviting by e-mail ----

    @Test fun invitesCaregiverByEmail() {
        val main = startApp()
        val cg = "inv-$n@example.com"
        // With no pairing the app opens on the e-mail card, so no tab has to be chosen.
        await("e-mail card") { main.findViewById<View>(R.id.enter_email_card).isShown }
        main.findViewById<EditText>(R.id.email).setText(cg)
        main.findViewById<Button>(R.id.add_button).performClick()
        // Nothing is sent until the positive button of the authorize warning is clicked; the
        // warning's message names the invited address.
        click(dialog(main.getString(R.string.warning_authorize_caregiver, cg)), DialogInterface.BUTTON_POSITIVE)

        // The record the app creates is e-mail only: it holds this patient's uid, an empty
        // caregiver id and just this phone's device id.
        val rec = await("partial record") { pairings().firstOrNull { it["caregiver_email"] == cg } }
        assertEquals(uid, rec["_patientFirebaseId"])
        assertEquals("", rec["_caregiverFirebaseId"])
        assertEquals(listOf(getCurrentDeviceId(app)), rec["patient_device_ids"])
        val mail = await("invitation e-mail") { mails(cg).firstOrNull() }
        assertEquals(main.getString(R.string.invitation_to_join_peace_of_mind_text), mail["subject"])
        // The invitation body carries the part of the guid after its first P:, or the whole guid
        // when it has none.
        assertTrue(mail["html"].toString().contains(rec["pairing_guid"].toString().substringAfter("P:")))
        spinnerGone(main)
    }

    @Test fun inviteOfAnAlreadyInvitedOrEmptyEmailIsRefused() {
        record("dup-$n@example.com")
        val main = startApp()
        openTab(main, R.id.navigation_caregivers)
        main.findViewById<Button>(R.id.caregivers_add_new_caregiver).performClick()
        val add = main.findViewById<Button>(R.id.add_button)
        assertFalse(add.isEnabled)                       // empty field: nothing to send
        // Upper case and surrounding spaces must still match the stored address, so the invite is
        // treated as a duplicate.
        main.findViewById<EditText>(R.id.email).setText(" DUP-$n@example.com ")
        add.performClick()
        dialog(main.getString(R.string.duplicate_email_message))
        // Runs pending main-thread work before the checks, so a write or mail that slipped through
        // would show up.
        idle()
        assertEquals(1, pairings().count { it["caregiver_email"] == "dup-$n@example.com" })
        assertTrue(mails("dup-$n@example.com").isEmpty())
    }

    @Test fun inviteAfterTheLimitWasReachedShowsTheLimitAndHidesTheSpinner() {
        record("one-$n@example.com")
        val main = startApp()
        openTab(main, R.id.navigation_caregivers)
        main.findViewById<Button>(R.id.caregivers_add_new_caregiver).performClick()
        record("two-$n@example.com")                    // a second pairing lands while the card is open
        // Waiting for both rows makes sure the app has seen the second pairing before the third
        // invite is tried.
        await("two rows") { rowEmails(main, R.id.partially_paired_caregivers_listview).size == 2 }
        main.findViewById<EditText>(R.id.email).setText("three-$n@example.com")
        main.findViewById<Button>(R.id.add_button).performClick()
        click(dialog(main.getString(R.string.warning_authorize_caregiver, "three-$n@example.com")), DialogInterface.BUTTON_POSITIVE)

        // The third invite ends in the caregivers_no_more_from_free dialog, and no record is
        // written for it.
        dialog(main.getString(R.string.caregivers_no_more_from_free))
        spinnerGone(main)
        assertTrue(pairings().none { it["caregiver_email"] == "three-$n@example.com" })
    }

    @Test fun inviteRefusingToMovePairingsFromAnotherDeviceStopsAndHidesTheSpinner() {
        // The existing pairing lists another device, so the invite first asks to move pairings to
        // this phone.
        record("old-$n@example.com", device = "other-device-$n")
        val main = startApp()
        await("e-mail card") { main.findViewById<View>(R.id.enter_email_card).isShown }
        main.findViewById<EditText>(R.id.email).setText("new-$n@example.com")
        main.findViewById<Button>(R.id.add_button).performClick()
        click(dialog(main.getString(R.string.warning_authorize_caregiver, "new-$n@example.com")), DialogInterface.BUTTON_POSITIVE)

        // Declining closes MainActivity and leaves the record on the other device only; the
        // spinner must still close.
        click(dialog(main.getString(R.string.switch_to_another_device_message)), DialogInterface.BUTTON_NEGATIVE)
        await("app closed") { main.isFinishing }
        spinnerGone(main)
        assertEquals(listOf("other-device-$n"), pairings().single()["patient_device_ids"])
    }

    // ---- requests from caregivers ----

    @Test fun acceptsCaregiversPairingRequest() {
        val req = request("acc-$n@example.com")
        val main = startApp()
        // The app marks a request as seen by setting new_record to false; until then the
        // comparison yields false and await keeps polling.
        await("request seen") { doc("pairing_requests_from_caregiver/$req")?.get("new_record") == false }
        await("request card") { main.findViewById<View>(R.id.pending_request_card).isShown }
        main.findViewById<Button>(R.id.caregivers_partial_make_full).performClick()
        click(dialog(main.getString(R.string.authorize_to_see_your_data_text)), DialogInterface.BUTTON_POSITIVE)

        val rec = await("full record") { pairings().firstOrNull { it["caregiver_email"] == "acc-$n@example.com" } }
        // Acceptance copies the requester's uid into the new record, which makes it fully paired,
        // then deletes the request and enables chat.
        assertEquals("cg-$n", rec["_caregiverFirebaseId"])
        await("request deleted") { doc("pairing_requests_from_caregiver/$req") == null }
        await("chat tab opened") { navItemEnabled(main, R.id.navigation_chat) }
    }

    @Test fun deletesCaregiversPairingRequest() {
        val req = request("del-$n@example.com")
        val main = startApp()
        await("request card") { main.findViewById<View>(R.id.pending_request_card).isShown }
        main.findViewById<View>(R.id.remove_partial_caregiver).performClick()
        click(dialog(main.getString(R.string.remove_request_warning_patient, "del-$n@example.com")), DialogInterface.BUTTON_POSITIVE)

        await("request deleted") { doc("pairing_requests_from_caregiver/$req") == null }
        await("card hidden") { !main.findViewById<View>(R.id.pending_request_card).isShown }
        assertTrue(pairings().isEmpty())
    }

    @Test fun pairsFromALinkCarryingTheRequestDocumentId() {
        val req = request("link-$n@example.com")
        // MainActivity is launched straight from the link, and pairing follows with no click,
        // ending in the paired_successfully_from_dynamic_link toast.
        val main = startApp(link(req))
        val rec = await("full record") { pairings().firstOrNull { it["caregiver_email"] == "link-$n@example.com" } }
        assertEquals("cg-$n", rec["_caregiverFirebaseId"])
        await("request deleted") { doc("pairing_requests_from_caregiver/$req") == null }
        await("toast") { ShadowToast.getTextOfLatestToast() == main.getString(R.string.paired_successfully_from_dynamic_link) }
    }

    @Test fun pairsFromALinkThatReachesTheRunningApp() {
        startApp()
        val req = request("new-$n@example.com")
        // Stopping, passing the link through newIntent and restarting mimics a link that reaches
        // the already running MainActivity instead of a fresh launch.
        mainController!!.pause().stop()
        mainController!!.newIntent(link(req))
        mainController!!.restart().start().resume()
        await("full record") { pairings().firstOrNull { it["_caregiverFirebaseId"] == "cg-$n" } }
        await("request deleted") { doc("pairing_requests_from_caregiver/$req") == null }
    }

    @Test fun linkToAWithdrawnRequestSaysNoneWasFound() {
        val main = startApp(link("req-gone-$n"))
        dialog(main.getString(R.string.no_pairing_request_found))
        assertTrue(pairings().isEmpty())
    }

    /**
     * setClass targets MainActivity directly, so Robolectric builds it without resolving the VIEW
     * intent; the request id travels in the documentid query parameter.
     */
    private fun link(requestId: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/?documentid=$requestId")).setClass(app, MainActivity::class.java)

    // ---- removing caregivers ----

    @Test fun removesAFullyPairedCaregiverOrMakesItEmailOnly() {
        // One queued response for each of the two SendBird deletions this test expects.
        serveSendBird(2)
        val a = record("a-$n@example.com", caregiverUid = "cga-$n")
        val b = record("b-$n@example.com", caregiverUid = "cgb-$n")
        val main = startApp()
        openTab(main, R.id.navigation_caregivers)

        removeRow(main, R.id.fully_paired_caregivers_listview, "a-$n@example.com")
        click(dialog(main.getString(R.string.unpair_patient_alert_message)), DialogInterface.BUTTON_POSITIVE)
        await("record deleted") { doc("pairings/$a") == null }
        // The SendBird user path is Cg:, a space and the caregiver e-mail, with the space
        // URL-encoded as %20.
        assertEquals("/v3/users/Cg:%20a-$n@example.com", sendBirdCall())

        removeRow(main, R.id.fully_paired_caregivers_listview, "b-$n@example.com")
        // The negative button of the same dialog keeps the record but clears its caregiver id; the
        // SendBird user is deleted in this case too.
        click(dialog(main.getString(R.string.unpair_patient_alert_message)), DialogInterface.BUTTON_NEGATIVE)
        await("made e-mail only") { doc("pairings/$b")?.get("_caregiverFirebaseId") == "" }
        assertEquals("/v3/users/Cg:%20b-$n@example.com", sendBirdCall())
        await("listed e-mail only") { rowEmails(main, R.id.partially_paired_caregivers_listview) == listOf("b-$n@example.com") }
    }

    @Test fun removesAnEmailOnlyCaregiver() {
        serveSendBird(1)
        val c = record("c-$n@example.com")
        val main = startApp()
        openTab(main, R.id.navigation_caregivers)
        removeRow(main, R.id.partially_paired_caregivers_listview, "c-$n@example.com")
        click(dialog(main.getString(R.string.warning_remove_caregiver, "c-$n@example.com")), DialogInterface.BUTTON_POSITIVE)

        await("record deleted") { doc("pairings/$c") == null }
        // Removing an e-mail-only caregiver also sends them a mail whose subject is the
        // pairing_was_removed_text string.
        assertEquals(main.getString(R.string.pairing_was_removed_text), await("removal e-mail") { mails("c-$n@example.com").firstOrNull() }["subject"])
        assertEquals("/v3/users/Cg:%20c-$n@example.com", sendBirdCall())
    }

    // ---- the patient's phone, the caregiver app's data, waiting ----

    /** A returning patient: signed in, permissions, background warning and Google Fit done; follows the screens to MainActivity. */
    private fun startApp(first: Intent = Intent(app, IntroActivity::class.java)): MainActivity {
        val koin = GlobalContext.get()
        shadowOf(app).grantPermissions(*koin.get<PermissionHelper>().getPermissionsList().toTypedArray())
        koin.get<AppPreferences>().run { setEulaAccepted(true); backgroundWarningAccepted = true }
        // An installed Google Fit package plus the Fitness read scopes granted to this account
        // make Google Fit count as connected.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.fitness" })
        val fit = FitnessOptions.builder()
        listOf(DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_STEP_COUNT_CUMULATIVE, DataType.TYPE_DISTANCE_DELTA,
            DataType.AGGREGATE_STEP_COUNT_DELTA, DataType.AGGREGATE_DISTANCE_DELTA).forEach { fit.addDataType(it, FitnessOptions.ACCESS_READ) }
        GoogleSignIn.grantPermissions(app, email, fit.build())
        shadowOf(app.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(true); setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        }
        FirebaseAuth.getInstance().currentUser = FirebaseUser(uid, email, "Pat")
        // Each pass builds the activity named by the current intent. The loop ends at the first
        // MainActivity that is not finishing; otherwise it takes the next activity that screen
        // started.
        var intent = first
        while (true) {
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
            // A screen that finishes during onCreate is left there; any other is taken through
            // start and resume and made visible, like a shown activity.
            if (!controller.get().isFinishing) controller.start().postCreate(null).resume().visible()
            val activity = controller.get()
            if (activity is MainActivity && !activity.isFinishing) { mainController = controller; idle(); return activity }
            // If a screen starts no next activity within the await window, the test fails and
            // names that screen.
            intent = await("screen after ${activity.javaClass.simpleName}") { shadowOf(app).nextStartedActivity }
            idle() // as on a phone, the main thread runs what is queued (a posted LiveData value) before the next screen is created
        }
    }

    /** A pairing record of this patient as the backend holds it; no caregiver id = e-mail only. */
    private fun record(cgEmail: String, caregiverUid: String = "", device: String = getCurrentDeviceId(app)): String {
        // The guid is P: plus the caregiver e-mail, so one address maps to one document id, and
        // Firestore set replaces an existing document with the same id.
        val guid = "P:$cgEmail"
        root.collection("pairings").document(guid).set(mapOf(
            "pairing_guid" to guid, "_patientFirebaseId" to uid, "patient_device_ids" to listOf(device),
            "patient_device_names" to listOf("phone"), "patient_email" to email, "patient_phone_number" to "",
            "_caregiverFirebaseId" to caregiverUid, "caregiver_email" to cgEmail, "caregiver_device_name" to "",
            "patient_mobile_platform" to "Android", "caregiver_mobile_platform" to "Android",
            "getting_daily_updates" to true, "forced_subscribed_level" to "membership_free", "new_record" to false))
        return guid
    }

    /** A pairing request the caregiver app writes for this patient's e-mail. */
    private fun request(cgEmail: String): String {
        val id = "req-$cgEmail"
        // new_record true marks a request the app has not yet seen; cg-$n is the caregiver uid
        // that acceptance copies into the pairing.
        root.collection("pairing_requests_from_caregiver").document(id).set(mapOf(
            "_caregiverFirebaseId" to "cg-$n", "caregiver_device_name" to "cg phone", "caregiver_email" to cgEmail,
            "caregiver_mobile_platform" to "Android", "caregiver_device_id" to "cg-device-$n",
            "patient_email" to email, "_timeGenerated" to Timestamp.now(), "new_record" to true))
        return id
    }

    private fun serveSendBird(count: Int) {
        repeat(count) { sendBird.enqueue(MockResponse().setBody("{}")) }
        sendBird.start()
        served = true
        // Points the helper's delete URL at the server's /v3/users/ path, which is why the checked
        // request paths start with it.
        SendBirdApiPlatformHelper.deleteUserUrl = sendBird.url("/v3/users/").toString()
    }

    /** The path of the next SendBird call; the app makes it from a coroutine that resumes on the main looper. */
    private fun sendBirdCall(): String = await("SendBird call") { sendBird.takeRequest(10, TimeUnit.MILLISECONDS) }.path

    /**
     * path is collection/document with one slash; data is null when the document does not exist,
     * and the deletion waits rely on that.
     */
    private fun doc(path: String): Map<String, Any>? = root.collection(path.substringBefore('/')).document(path.substringAfter('/')).get().result.data

    /**
     * Returns only this patient's pairings, queried by _patientFirebaseId; query results hold
     * existing documents, so their data is not null.
     */
    private fun pairings(): List<Map<String, Any>> =
        root.collection("pairings").whereEqualTo("_patientFirebaseId", uid).get().result.documents.map { it.data!! }

    /**
     * Mails appear as sendGenericEmail calls recorded in FirebaseFunctions.calls and are filtered
     * here by their recipient field.
     */
    private fun mails(to: String): List<Map<*, *>> = FirebaseFunctions.calls.toList()
        .filter { it.name == "sendGenericEmail" }.map { it.data as Map<*, *> }.filter { it["recipient"] == to }

    /**
     * Advances the paused main looper by 20 ms, running tasks posted or due within that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /**
     * Polls up to 400 times, each round giving 20 ms of looper time plus a 25 ms sleep, about 8 s
     * of looper time and 10 s of wall time in all. Null and false count as not ready and anything
     * else is returned, so a Boolean check returns true.
     */
    private fun <T : Any> await(what: String, get: () -> T?): T {
        repeat(400) {
            get()?.takeIf { it != false }?.let { return it }
            idle()
            Thread.sleep(25)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Returns the most recent showing dialog whose view tree holds a TextView with exactly this
     * message.
     */
    private fun dialog(message: String): Dialog = await("dialog \"$message\"") {
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && texts(it.window!!.decorView).contains(message) }
    }

    private fun spinnerGone(main: MainActivity) = await("spinner hidden") {
        ShadowDialog.getShownDialogs().none { it.isShowing && texts(it.window!!.decorView).contains(main.getString(R.string.waiting_to_send)) }
    }

    private fun click(dialog: Dialog, which: Int) {
        // Framework and AppCompat alert dialogs expose getButton on different classes; any other
        // Dialog type fails the cast.
        when (dialog) {
            is android.app.AlertDialog -> dialog.getButton(which)
            else -> (dialog as androidx.appcompat.app.AlertDialog).getButton(which)
        }.performClick()
        idle()
    }

    /**
     * The selected bottom item counts only once the nav host has reached the same destination;
     * until then the null result keeps await waiting.
     */
    private fun MainActivity.currentTab(): Int? =
        findViewById<BottomNavigationView>(R.id.main_navigation).selectedItemId.takeIf { navHostDestination() == it }

    private fun MainActivity.navHostDestination(): Int? =
        androidx.navigation.Navigation.findNavController(this, R.id.nav_host_fragment).currentDestination?.id

    private fun navItemEnabled(main: MainActivity, id: Int) =
        main.findViewById<BottomNavigationView>(R.id.main_navigation).menu.findItem(id).isEnabled

    private fun openTab(main: MainActivity, id: Int) {
        main.findViewById<BottomNavigationView>(R.id.main_navigation).selectedItemId = id
        // Every caller opens the caregivers tab, so the presence of its fully paired list view
        // shows the fragment's views are in place.
        await("tab $id") { main.navHostDestination() == id && main.findViewById<View>(R.id.fully_paired_caregivers_listview) != null }
    }

    /**
     * Waits until the RecyclerView has a laid-out child for each adapter item, then reads each
     * child's caregiver_email text in layout order.
     */
    private fun rowEmails(main: MainActivity, list: Int): List<String> = await("rows of $list") {
        val rv = main.findViewById<RecyclerView>(list)
        rv.takeIf { it.childCount == it.adapter!!.itemCount }
    }.let { rv -> (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.caregiver_email).text.toString() } }

    private fun removeRow(main: MainActivity, list: Int, cgEmail: String) {
        val rv = main.findViewById<RecyclerView>(list)
        // Waits for the row to be bound, then clicks its remove icon; the caller answers the
        // confirmation dialog.
        val row = await("row $cgEmail") {
            (0 until rv.childCount).map { rv.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.caregiver_email).text.toString() == cgEmail }
        }
        row.findViewById<View>(R.id.remove_caregiver).performClick()
    }

    /** The text of the first-pairing popup window, if one is showing. */
    private fun popupText(main: MainActivity): String? =
        Shadow.extract<ShadowWindowManagerImpl>(main.windowManager).views
            .mapNotNull { it.findViewById<View>(R.id.new_pairing_popup_close_button)?.rootView }
            .firstOrNull()?.let { texts(it).joinToString("\n") }

    /**
     * Collects depth first the texts of every TextView below v, buttons included since Button
     * extends TextView.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
