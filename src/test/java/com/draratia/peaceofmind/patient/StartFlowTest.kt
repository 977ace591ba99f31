/*
 * Walks the patient app's first-run and return paths under Robolectric: each test launches the
 * manifest's launcher activity and follows the screens the app starts, answering dialogs,
 * permission requests, the sign-in result and the Fit consent the way a user would. next() ties
 * the steps together: it waits for the next started activity, drains any other recorded starts and
 * builds that screen with open(), which leaves a screen that finished in onCreate unstarted. Tests
 * then check the screen reached, the state machine's state, the signed-in user and stored
 * preferences.
 */
package com.draratia.peaceofmind.patient

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.draratia.peaceofmind.patient.activity.GoogleFitPermissionActivity
import com.draratia.peaceofmind.patient.activity.IntroActivity
import com.draratia.peaceofmind.patient.activity.LoginActivity
import com.draratia.peaceofmind.patient.activity.MainActivity
import com.draratia.peaceofmind.patient.activity.PermissionsActivity
import com.draratia.peaceofmind.patient.activity.UpdateActivity
import com.draratia.peaceofmind.patient.activity.WarnBackgroundActivity
import com.draratia.peaceofmind.patient.pages.RefusedOptPhonesDialog
import com.draratia.peaceofmind.patient.statemachine.PMState
import com.draratia.peaceofmind.patient.statemachine.PMStateMachine
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.patient.util.PermissionHelper
import com.firebase.ui.auth.AuthUI
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/** A user opens the app and is led from the intro screen to the main screen (issue 10). */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A random e-mail for each test keeps this user apart from others, and the uid is derived from
     * it.
     */
    private val email = "start-${UUID.randomUUID()}@example.com"
    private val user = FirebaseUser("uid-$email", email, "Start Flow")

    /** Signed out, no sign-in account, no server config (the stand-ins' state is static, shared by tests). */
    @Before @After fun reset() {
        FirebaseAuth.getInstance().currentUser = null
        AuthUI.getInstance().signInUser = null
        FirebaseRemoteConfig.getInstance().run { setServerValues(emptyMap()); fetchAndActivate() }
    }

    @After fun tearDown() = stopKoin()

    @Test fun newUserIsLedFromTheIntroToTheMainScreen() {
        AuthUI.getInstance().signInUser = user          // the account the sign-in screen will return
        val intro = launch()
        // Without a reported network the intro shows a no-connection message instead of the EULA,
        // as the next test checks.
        goOnline()
        answerEula(intro.get(), DialogInterface.BUTTON_POSITIVE)

        val permissions = next(intro.get())
        assertTrue(permissions.get() is PermissionsActivity)
        repeat(3) {                                     // the system asks for one permission at a time; the user allows
            val asked = shadowOf(permissions.get()).lastRequestedPermission
            // Once every permission is granted the screen finishes and later passes do nothing; an
            // IntArray of zeros reports PERMISSION_GRANTED for each permission.
            if (!permissions.get().isFinishing) {
                shadowOf(app).grantPermissions(*asked.requestedPermissions)
                permissions.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
            }
        }

        val warn = next(permissions.get())
        assertTrue(warn.get() is WarnBackgroundActivity)
        // Continuing needs the confirmation box ticked, and the alert that follows is accepted.
        warn.get().findViewById<CheckBox>(R.id.CheckboxConfirm).isChecked = true
        warn.get().findViewById<Button>(R.id.ButtonContinue).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val login = next(warn.get())
        assertTrue(login.get() is LoginActivity)
        // The sign-in screen is started for a result with AuthUI's sign-in action; answering
        // RESULT_OK lets the app pick up the user set on AuthUI.
        val signIn = shadowOf(login.get()).nextStartedActivityForResult
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.intent.action)
        shadowOf(login.get()).receiveResult(signIn.intent, Activity.RESULT_OK, Intent())

        val mainFirst = next(login.get())                // signed in, pairings read: main screen, which sends on to Fit
        assertTrue(mainFirst.get() is MainActivity && mainFirst.get().isFinishing)
        val fit = next(mainFirst.get())
        // Without the Fit app installed, the button offers to get it.
        assertEquals(app.getString(R.string.get_google_fit), fit.get().findViewById<Button>(R.id.fit_get_googlefit).text)
        installFit()
        fit.pause().resume()                            // back from the store
        val main = next(permitFit(fit).get())
        assertTrue(main.get() is MainActivity && !main.get().isFinishing)
        // No pairing has been created, so the expected state is AppStartedWaitingForPair.
        assertEquals(PMState.AppStartedWaitingForPair, get<PMStateMachine>().state)
        assertEquals(email, FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test fun offlineOrDeclinedEulaKeepsTheUserOut() {
        val intro = launch()
        // goOnline() has not been called yet, so Continue must show the no-connection message and
        // no EULA fragment.
        intro.get().findViewById<Button>(R.id.ButtonContinue).performClick()
        val noNetwork = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.no_connection_text), noNetwork.findViewById<TextView>(android.R.id.message).text.toString())
        assertNull((intro.get() as IntroActivity).supportFragmentManager.findFragmentByTag("EULA"))

        goOnline()
        // Declining the EULA finishes the intro without starting another screen and leaves the
        // EULA unaccepted.
        answerEula(intro.get(), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(intro.get().isFinishing)
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(get<AppPreferences>().isEulaAccepted())
    }

    @Test fun permanentlyDeniedPermissionShowsItsOwnText() {
        // With the EULA accepted, the permissions screen can be opened directly.
        get<AppPreferences>().setEulaAccepted(true)
        val permissions = open(PermissionsActivity::class.java, Intent(app, PermissionsActivity::class.java))
        val location = shadowOf(permissions.get()).lastRequestedPermission
        shadowOf(app).grantPermissions(*location.requestedPermissions)
        // IntArray(1) grants location, after which the screen is expected to ask for activity
        // recognition alone.
        permissions.get().onRequestPermissionsResult(location.requestCode, location.requestedPermissions, IntArray(1))
        val recognition = shadowOf(permissions.get()).lastRequestedPermission     // denied with "don't ask again"
        assertEquals(listOf(Manifest.permission.ACTIVITY_RECOGNITION), recognition.requestedPermissions.toList())
        permissions.get().onRequestPermissionsResult(recognition.requestCode, recognition.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.rationale_activity_recognition),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test fun dueUpdateShowsTheUpdateScreenAndSkipLeadsToMain() {
        // Only a recommended version is set, so the update prompt is expected to offer Skip.
        FirebaseRemoteConfig.getInstance().run { setServerValues(mapOf("UpdateVersionRecommendPatient" to 99999)); fetchAndActivate() }
        val main = returningUserReachesMain()
        assertTrue(main.get() is MainActivity && main.get().isFinishing)
        val update = next(main.get())
        assertTrue(update.get() is UpdateActivity)
        val skip = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(app.getString(R.string.update_activity_skip_button), skip.text)   // recommended, not forced
        skip.performClick()
        val skipped = next(update.get())
        assertTrue(skipped.get() is MainActivity && !skipped.get().isFinishing)
    }

    @Test fun signOutFromTheMenuReturnsToLogin() {
        val main = returningUserReachesMain()
        // The menu's sign-out is expected to clear the Firebase user and reset the state machine
        // before LoginActivity opens.
        shadowOf(main.get()).clickMenuItem(R.id.menu_sign_out)
        val login = next(main.get())
        assertTrue(login.get() is LoginActivity)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(PMState.WaitingForLogin, get<PMStateMachine>().state)
    }

    @Test fun refusingPhonesWarningComesBackWhenThePhoneTurns() {
        // The refuse list holds this device's manufacturer, so the warning screen treats the test
        // device as a refusing phone.
        FirebaseRemoteConfig.getInstance().run { setServerValues(mapOf("BatteryOptimizationRefusePhones" to Build.MANUFACTURER)); fetchAndActivate() }
        // recreate() comes right away: the refused-phones dialog must survive the activity being
        // rebuilt.
        val warn = open(WarnBackgroundActivity::class.java, Intent(app, WarnBackgroundActivity::class.java)).recreate()
        idle()
        val refused = (warn.get() as WarnBackgroundActivity).supportFragmentManager.fragments.filterIsInstance<RefusedOptPhonesDialog>().first()
        // Continuing in that dialog is expected to record the background warning as accepted.
        refused.dialog!!.findViewById<Button>(R.id.refused_phones_dialog_continue_button).performClick()
        assertTrue(get<AppPreferences>().backgroundWarningAccepted)
    }

    /** EULA accepted and background warning seen before; permissions granted, Fit installed, still signed in. */
    private fun returningUserReachesMain(): ActivityController<out Activity> {
        FirebaseAuth.getInstance().currentUser = user
        get<AppPreferences>().run { setEulaAccepted(true); setBackgroundWarningAccepted(true) }
        shadowOf(app).grantPermissions(*get<PermissionHelper>().getPermissionsList().toTypedArray())
        installFit()
        goOnline()
        // The launch passes the intro and permissions, both already settled, and reaches
        // LoginActivity with the user still signed in.
        val login = next(launch().get())
        assertTrue(login.get() is LoginActivity)
        // After login comes MainActivity, which finishes, then the Fit permission screen, since
        // Fit is installed; the screen reached after permitFit() is returned.
        val fit = next(next(login.get()).get())
        return next(permitFit(fit).get())
    }

    private inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    /**
     * Runs everything queued on the main looper that is due now, without advancing its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): ActivityController<out Activity> {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws if the manifest declares no launcher activity.
        val info = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        @Suppress("UNCHECKED_CAST")
        return open(Class.forName(info.name) as Class<out Activity>, launch)
    }

    /** The phone's connectivity service reports a network. */
    private fun goOnline() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Every registered network callback is told the active network is available; the !! fails
        // if no active network is set.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
    }

    private fun installFit() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.apps.fitness" })

    /** Taps "Enable Fit permissions", allows the consent screen, and comes back. */
    private fun permitFit(fit: ActivityController<out Activity>): ActivityController<out Activity> {
        assertTrue(fit.get() is GoogleFitPermissionActivity)
        fit.get().findViewById<Button>(R.id.fit_get_googlefit).performClick()
        // The consent grants the test's account the options that the screen requested last.
        GoogleSignIn.grantPermissions(app, email, GoogleSignIn.permissionRequests(app).last().extension)
        // The pause and resume stand for coming back from the consent screen.
        return fit.pause().resume()
    }

    private fun answerEula(intro: Activity, button: Int) {
        intro.findViewById<Button>(R.id.ButtonContinue).performClick()
        idle()
        // The EULA is a DialogFragment tagged "EULA" in the intro's fragment manager.
        val eula = (intro as IntroActivity).supportFragmentManager.findFragmentByTag("EULA") as DialogFragment
        (eula.dialog as AlertDialog).getButton(button).performClick()
        idle()
    }

    /** Waits (work also runs on IO threads) until the app starts another screen, and opens it as a phone would. */
    private fun next(from: Activity): ActivityController<out Activity> {
        // The 20 s deadline is wall time; each pass runs the main looper and sleeps 10 ms when
        // nothing new has started.
        val deadline = System.currentTimeMillis() + 20_000
        var intent: Intent? = null
        while (intent == null && System.currentTimeMillis() < deadline) {
            idle()
            intent = shadowOf(app).nextStartedActivity?.takeIf { it.component != null }   // not the sign-in screen
            if (intent == null) Thread.sleep(10)
        }
        assertNotNull("no screen started after ${from.javaClass.simpleName}", intent)
        // Each call removes one recorded start, so this loop empties the record of any other
        // starts before the chosen screen opens.
        while (shadowOf(app).nextStartedActivity != null) { /* older starts */ }
        @Suppress("UNCHECKED_CAST")
        return open(Class.forName(intent!!.component!!.className) as Class<out Activity>, intent)
    }

    /**
     * Builds the screen from the intent, brings it to visible unless it finished in onCreate, and
     * runs the looper so its first posted work is done.
     */
    private fun open(cls: Class<out Activity>, intent: Intent): ActivityController<out Activity> {
        val screen = Robolectric.buildActivity(cls, intent).create()
        // A screen that finishes in onCreate (a redirect) is never started on a phone.
        if (!screen.get().isFinishing) screen.start().postCreate(null).resume().visible()
        idle()
        return screen
    }
}
