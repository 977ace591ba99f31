/*
 * Boots the patient app under Robolectric and checks two things: after the Application set-up the
 * state machine waits for login, and the intro screen shows its continue button with the
 * get-started label.
 */
package com.draratia.peaceofmind.patient

import android.os.Looper
import android.view.View
import android.widget.Button
import com.draratia.peaceofmind.patient.activity.IntroActivity
import com.draratia.peaceofmind.patient.statemachine.PMState
import com.draratia.peaceofmind.patient.statemachine.PMStateMachine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Koin is process-wide, so stopping it lets the next test's Application start it again.
     */
    @After fun tearDown() = stopKoin()

    @Test fun appStartsOnTheIntroScreen() {
        // PatientApplication.onCreate ran to its end: the state machine got OnAppStarted
        assertTrue(RuntimeEnvironment.getApplication() is PatientApplication)
        assertEquals(PMState.WaitingForLogin, GlobalContext.get().get<PMStateMachine>().state)

        val intro = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
        // Runs what the activity posted to the main looper, so the button shows its final state.
        shadowOf(Looper.getMainLooper()).idle()
        val button = intro.findViewById<Button>(R.id.ButtonContinue)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(intro.getString(R.string.intro_get_started), button.text.toString())
    }
}
