/*
 * Robolectric tests that drive the patient app's chat tab end to end, with the caregiver played
 * from the same process over SendBird. Each test first calls loginToMain: it grants permissions,
 * sets the Firebase user, writes a pairing record, runs LoginActivity and builds MainActivity from
 * the intent it started. Chat tests then call caregiverChannel, which waits for the channel URL
 * the app stored and joins the channel as the caregiver. Because SendBird holds one session per
 * process, that helper reconnects as the patient before it returns. All waiting goes through
 * waitFor, which drains the main looper until a condition holds. On-screen rows are read by
 * forcing a layout of the message list, and the server's copy is read through the caregiver's
 * channel object.
 */
package com.draratia.peaceofmind.patient

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.draratia.peaceofmind.patient.activity.LoginActivity
import com.draratia.peaceofmind.patient.activity.MainActivity
import com.draratia.peaceofmind.patient.fragment.FragmentChat
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.communication.MobilePlatform
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase.PairingRecord
import com.draratia.peaceofmind.sharedlibrary.communication.getCurrentDeviceId
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.fitness.FitnessOptions
import com.google.android.gms.fitness.data.DataType
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.sendbird.android.BaseMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import org.greenrobot.eventbus.EventBus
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * JUnit makes a new instance for each test, but these singletons live for the whole process,
     * so each one is reset here: the default EventBus, the signed-in Firebase user and the Koin
     * context.
     */
    @After fun tearDown() {
        // A new process has a new default bus: one whose main-thread delivery was queued when the test ended
        // would deliver nothing more.
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        FirebaseAuth.getInstance().currentUser = null
        // A Koin context left running would clash with the next test's application start.
        stopKoin()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Eight random characters go into every document key, email and SendBird user id, so data left
     * in the backend by earlier tests never matches this test's queries.
     */
    private val id = UUID.randomUUID().toString().take(8)
    private val cgEmail = "cg-$id@example.com"
    /**
     * This is a getter and not a stored value, so Firestore is looked up on each use, after the
     * current test's application exists.
     */
    private val versionDoc get() = FirebaseFirestore.getInstance().collection("versions").document("v0004_release")

    /**
     * The condition is re-checked after each round of main-looper work, so listeners and callbacks
     * posted to the main thread can make it true. The test fails with the label after 20 seconds,
     * which is roughly 2000 rounds at 10 ms each.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Without this step, work posted to the main thread would stay queued while this loop
            // holds the test thread, and the condition could never change.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** A phone with everything granted, a patient signed in and fully paired with a caregiver: the app's own login. */
    private fun loginToMain(): ActivityController<MainActivity> {
        val uid = "pt-$id"
        val email = "pt-$id@example.com"
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.BLUETOOTH_SCAN)
        GlobalContext.get().get<AppPreferences>().backgroundWarningAccepted = true
        // This registers a package of that name with the shadow package manager, so a check for
        // the fitness app finds it installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.fitness" })
        GoogleSignIn.grantPermissions(app, email, FitnessOptions.builder()
            .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_STEP_COUNT_CUMULATIVE, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
            .addDataType(DataType.AGGREGATE_DISTANCE_DELTA, FitnessOptions.ACCESS_READ).build())
        FirebaseAuth.getInstance().currentUser = FirebaseUser(uid, email, "Pat")
        // The record lists this device's id and the patient uid, plus cgEmail as the caregiver's
        // email. caregiverChannel connects with that same email, and pushOpensTheChat expects it
        // as the notification title.
        versionDoc.collection("pairings").document("P:$id").set(PairingRecord("P:$id", uid, listOf(getCurrentDeviceId(app)),
            listOf("phone"), "", email, "cg-$id", "cg phone", cgEmail, MobilePlatform.Android, MobilePlatform.Android, true, false))

        // LoginActivity's startActivity call is only recorded by Robolectric. The test then builds
        // MainActivity itself from that intent, which peek leaves queued so nextStartedActivity
        // can take it.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        waitFor("MainActivity") { shadowOf(app).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /** The channel the app stored for the patient, as the caregiver's app sees it after joining it. */
    private fun caregiverChannel(): GroupChannel {
        val doc = versionDoc.collection("patient").document("pt-$id")
        // The app writes the channel URL into the patient document, so waiting for it also waits
        // for the app to create the channel.
        waitFor("channel url") { doc.get().result.getString("group_channel_url") != null }
        var channel: GroupChannel? = null
        // The callbacks ignore their error arguments, so a failed connect, fetch or join shows up
        // only as a timeout. channel is set only inside the join callback, so the wait below
        // covers the whole chain.
        SendBird.connect("Cg: $cgEmail") { _, _ ->
            GroupChannel.getChannel(doc.get().result.getString("group_channel_url")) { c, _ -> c.join { channel = c } }
        }
        waitFor("caregiver joined") { channel != null }
        // The caregiver is on another phone: this phone's session goes on as the patient's.
        SendBird.connect("Pt: pt-$id@example.com", null)
        return channel!!
    }

    /**
     * The send is not awaited and its result is dropped, so tests observe it through the patient's
     * screen or serverTexts.
     */
    private fun GroupChannel.send(text: String) = sendUserMessage(text, null)

    /**
     * The chat fragment is found as the current destination of the nav host. This returns null
     * while another tab is shown or before the fragment has a view, so waits can detect both
     * opening and leaving the tab.
     */
    private fun openedChat(main: MainActivity) = (main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        ?.childFragmentManager?.primaryNavigationFragment as? FragmentChat)?.takeIf { it.view != null }

    private fun openChat(main: MainActivity): FragmentChat {
        // Setting the selected item navigates the same way a tap on the tab does.
        main.findViewById<BottomNavigationView>(R.id.main_navigation).selectedItemId = R.id.navigation_chat
        waitFor("chat tab") { openedChat(main) != null }
        return openedChat(main)!!
    }

    /**
     * getBadge returns null until a badge exists, so callers compare isVisible with == true or !=
     * true, which counts null as hidden.
     */
    private fun chatBadge(main: MainActivity) = main.findViewById<BottomNavigationView>(R.id.main_navigation).getBadge(R.id.navigation_chat)

    /** The patient's own view of the channel, fetched while this phone's session is the patient's. */
    private fun patientChannel(url: String): GroupChannel {
        var channel: GroupChannel? = null
        // The error argument is ignored, so a failed fetch ends in a timeout. The channel is
        // fetched fresh on each call, so its unread count is current.
        GroupChannel.getChannel(url) { c, _ -> channel = c }
        waitFor("patient channel") { channel != null }
        return channel!!
    }

    private fun popupFor(chat: FragmentChat, position: Int): PopupWindow {
        // Called for its layout side effect: without a layout the list has no child views and
        // getChildAt returns null. position counts laid-out rows, so it equals the message index
        // only while every message fits on screen.
        shownTexts(chat)
        chat.requireView().findViewById<RecyclerView>(R.id.chat_fragment_messages_list).getChildAt(position).performLongClick()
        // This is the popup most recently shown, which is the one opened by the long click.
        return shadowOf(app).latestPopupWindow
    }

    private fun shownTexts(chat: FragmentChat): List<String> {
        val list = chat.requireView().findViewById<RecyclerView>(R.id.chat_fragment_messages_list)
        // Robolectric views have no size by default, so the list gets an exact 1080 x 1920 pass.
        // Only rows that fit in that area become children and are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(com.draratia.peaceofmind.sharedlibrary.R.id.user_chat_message).text.toString() }
    }

    private fun edit(chat: FragmentChat) = chat.requireView().findViewById<EditText>(R.id.chat_fragment_message_edit_text)
    private fun sendButton(chat: FragmentChat) = chat.requireView().findViewById<Button>(R.id.chat_fragment_send_button)

    private fun serverTexts(cg: GroupChannel): List<String> {
        var got: List<BaseMessage>? = null
        // The query runs on the caregiver's channel object, so the result reflects what the server
        // holds, independent of the patient's screen.
        cg.createPreviousMessageListQuery().load { m, _ -> got = m }
        waitFor("server") { got != null }
        return got!!.map { it.message }
    }

    @Test fun historyCatchUpOnResumeAndSend() {
        val main = loginToMain()
        val cg = caregiverChannel()
        cg.send("hello before")
        val chat = openChat(main.get())
        // This shows the history is loaded when the chat opens, before any message arrives live.
        waitFor("history") { shownTexts(chat) == listOf("hello before") }

        // A message sent while the activity is paused must appear after resume, after the earlier
        // one and exactly once.
        main.pause()
        cg.send("while away")
        main.resume()
        waitFor("caught up") { shownTexts(chat) == listOf("hello before", "while away") }

        edit(chat).setText("hi from patient")
        sendButton(chat).performClick()
        waitFor("sent") { shownTexts(chat) == listOf("hello before", "while away", "hi from patient") }
        // Matching the server list shows the patient's message went through SendBird and was not
        // only added locally.
        assertEquals(listOf("hello before", "while away", "hi from patient"), serverTexts(cg))

        main.get().findViewById<BottomNavigationView>(R.id.main_navigation).selectedItemId = R.id.navigation_dashboard
        // Leaving the tab removes the chat fragment's view, so openChat below gets a fresh
        // fragment that must load everything again.
        waitFor("dashboard") { openedChat(main.get()) == null }
        cg.send("back on the tab")
        val again = openChat(main.get())
        waitFor("caught up again") { "back on the tab" in shownTexts(again) }
        // Full equality after the wait checks that reopening neither drops nor duplicates earlier
        // messages.
        assertEquals(listOf("hello before", "while away", "hi from patient", "back on the tab"), shownTexts(again))
    }

    /**
     * No caregiver channel is needed here: the button state depends only on the text field, and is
     * disabled both at start and after clearing.
     */
    @Test fun emptyMessageCannotBeSent() {
        val chat = openChat(loginToMain().get())
        assertFalse(sendButton(chat).isEnabled)
        edit(chat).setText("x")
        assertTrue(sendButton(chat).isEnabled)
        edit(chat).setText("")
        assertFalse(sendButton(chat).isEnabled)
    }

    @Test fun messageFromCaregiverWhileOpenIsShownAndRead() {
        val main = loginToMain()
        val cg = caregiverChannel()
        val chat = openChat(main.get())
        cg.send("are you ok?")
        waitFor("received") { shownTexts(chat) == listOf("are you ok?") }
        // unreadMessageCount is read from the patient's own channel view; reaching 0 shows the app
        // marked the message read.
        waitFor("read") { patientChannel(cg.url).unreadMessageCount == 0 }
        waitFor("no badge") { chatBadge(main.get())?.isVisible != true }
    }

    @Test fun ownMessageIsCopiedAndDeletedFromThePopup() {
        val main = loginToMain()
        val cg = caregiverChannel()
        cg.send("from caregiver")
        val chat = openChat(main.get())
        edit(chat).setText("mine")
        sendButton(chat).performClick()
        waitFor("sent") { shownTexts(chat) == listOf("from caregiver", "mine") }

        // Row 1 is the patient's own "mine", below the caregiver's message. A new long click opens
        // the popup again before each action.
        popupFor(chat, 1).contentView.findViewById<Button>(R.id.message_popup_copy_text).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("mine", clipboard.primaryClip!!.getItemAt(0).text.toString())

        popupFor(chat, 1).contentView.findViewById<Button>(R.id.message_popup_delete_text).performClick()
        waitFor("deleted") { shownTexts(chat) == listOf("from caregiver") }
        // The delete must reach the server, not only the list on screen.
        assertEquals(listOf("from caregiver"), serverTexts(cg))
    }

    @Test fun messageInTheBackgroundShowsTheBadge() {
        val main = loginToMain()
        val cg = caregiverChannel()
        cg.send("one")
        cg.send("two")
        // The test never opens the chat tab, so both messages arrive while another tab is shown,
        // and the badge should count 2 unread.
        waitFor("badge") { chatBadge(main.get())?.isVisible == true }
        assertEquals(2, chatBadge(main.get())!!.number)
        openChat(main.get())
        waitFor("badge cleared") { chatBadge(main.get())?.isVisible != true }
    }

    @Test fun pushOpensTheChat() {
        val main = loginToMain()
        val cg = caregiverChannel()
        // The phone has no chat connection (the app went away); the caregiver's phone has one.
        SendBird.disconnect(null)
        SendBird.connect("Cg: $cgEmail", null)
        cg.send("call me")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("notification") { notifications.allNotifications.isNotEmpty() }
        // single() also checks that exactly one notification was posted.
        val notification = notifications.allNotifications.single()
        assertEquals("call me", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(cgEmail, notification.extras.getString(Notification.EXTRA_TITLE))

        // The old MainActivity is moved to the background, as it would be when the user taps a
        // notification from elsewhere.
        main.pause().stop()
        // The notification's content intent is replayed into a new LoginActivity, which should
        // forward to MainActivity with the chat selected.
        Robolectric.buildActivity(LoginActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup()
        waitFor("MainActivity") { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        val again = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // While no chat fragment is open yet, the lambda returns false so polling goes on; the
        // chat must open without any tab selection by the test.
        waitFor("chat history") { shownTexts(openedChat(again) ?: return@waitFor false) == listOf("call me") }
    }
}
