/*
 * Runs the patient app's lifecycle (login, pairing, monitoring, and foreground or background) as a
 * Tinder state machine driven by PMEvent values. The transition() method feeds each event into the
 * machine. The onTransition handler rejects events a state does not accept, and for every other
 * side effect except NoOp it calls processEvent, processExit and processEnter in that order, then
 * posts an EventStateChange on the default EventBus. The enter and exit hooks push the new state
 * into PMStateManager. An unpair-to-pair change can fire a nested OnStartMonitoring transition
 * from inside processEnter.
 */
package com.draratia.peaceofmind.patient.statemachine

import android.content.Context
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.statemachine.PMEvent.OnAppGoesIntoBackground
import com.draratia.peaceofmind.patient.statemachine.PMEvent.OnAppGoesIntoForeground
import com.draratia.peaceofmind.patient.statemachine.PMEvent.OnAppStarted
import com.draratia.peaceofmind.patient.statemachine.PMEvent.OnLoggedIn
import com.draratia.peaceofmind.patient.statemachine.PMEvent.OnLoggedOut
import com.draratia.peaceofmind.patient.statemachine.PMEvent.OnNoPairings
import com.draratia.peaceofmind.patient.statemachine.PMEvent.OnPairingsChanged
import com.draratia.peaceofmind.patient.statemachine.PMEvent.OnStartMonitoring
import com.draratia.peaceofmind.patient.statemachine.PMEvent.OnStopMonitoring
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.tinder.StateMachine
import org.greenrobot.eventbus.EventBus

class PMStateMachine(private val context: Context,
    private val appLogger: AppLogger,
    private val repPairingInfo: RepPairingInfo,
    private val stateManager: PMStateManager
) {

    /**
     * Each state lists only the events it accepts. Any other event in that state gives an Invalid
     * transition, which the onTransition handler turns into an exception.
     */
    private val stateMachine = StateMachine.create<PMState, PMEvent, PMSideEffect> {
        initialState(PMState.Start)

        state<PMState.Start> {
            // Start is left only through OnAppStarted, and no entry in the table leads back into
            // Start, so processEnter never sees Start as a target.
            on<OnAppStarted> { transitionTo(PMState.WaitingForLogin) }
        }
        state<PMState.WaitingForLogin> {
            on<OnLoggedIn> { transitionTo(PMState.AppStartedWaitingForPair) }
            on<OnAppGoesIntoForeground> { dontTransition(PMSideEffect.NoOp) }
            on<OnAppGoesIntoBackground> { dontTransition(PMSideEffect.NoOp) }

        }
        state<PMState.AppStartedWaitingForPair> {

            // The UnpairToPair side effect makes processEnter start monitoring at once through a
            // nested OnStartMonitoring transition.
            on<OnPairingsChanged> { transitionTo(PMState.MainActivityPairedNotMonitoring, PMSideEffect.PairStateUnpairToPair) }
            on<OnLoggedOut> { transitionTo(PMState.WaitingForLogin) }
            on<OnNoPairings> {
                appLogger.d(LOG_TAG, "Empty pairings received when waiting for pairings, wait some more")
                // dontTransition keeps the state, but this side effect is not NoOp, so the hooks
                // still run. processEnter returns early for it, so the waiting-for-pairing setup
                // is not repeated.
                dontTransition(PMSideEffect.PairStateUnpairToUnpair)
            }
            on<OnAppGoesIntoForeground> { dontTransition(PMSideEffect.NoOp) }
            on<OnAppGoesIntoBackground> { dontTransition(PMSideEffect.NoOp) }
            on<OnLoggedIn> { dontTransition(PMSideEffect.NoOp) }
        }
        state<PMState.MainActivityPairedNotMonitoring> {

            on<OnStartMonitoring> { transitionTo(PMState.MainActivityPairedMonitoring) }
            on<OnLoggedOut> { transitionTo(PMState.WaitingForLogin) }
            on<OnStopMonitoring> { dontTransition(PMSideEffect.NoOp) }
            on<OnNoPairings> { transitionTo(PMState.AppStartedWaitingForPair, PMSideEffect.PairStatePairToUnpair) }
            on<OnPairingsChanged> { dontTransition(PMSideEffect.PairStatePairToPair) }
            on<OnAppGoesIntoForeground> { dontTransition(PMSideEffect.NoOp) }
            on<OnAppGoesIntoBackground> { dontTransition(PMSideEffect.NoOp) }
        }
        state<PMState.MainActivityPairedMonitoring> {

            on<OnStopMonitoring> { transitionTo(PMState.MainActivityPairedNotMonitoring) }
            on<OnStartMonitoring> { dontTransition(PMSideEffect.NoOp) }
            on<OnLoggedOut> { transitionTo(PMState.WaitingForLogin) }
            on<OnNoPairings> { transitionTo(PMState.AppStartedWaitingForPair, PMSideEffect.PairStatePairToUnpair) }
            on<OnPairingsChanged> { dontTransition(PMSideEffect.PairStatePairToPair) }
            on<OnAppGoesIntoForeground> { dontTransition(PMSideEffect.NoOp) }
            on<OnAppGoesIntoBackground> { transitionTo(PMState.NoMainActivityMonitoring) }

        }
        state<PMState.NoMainActivityMonitoring> {

            on<OnStopMonitoring> { transitionTo(PMState.MainActivityPairedNotMonitoring) }
            on<OnNoPairings> { transitionTo(PMState.AppStartedWaitingForPair) }
            on<OnPairingsChanged> { dontTransition(PMSideEffect.PairStatePairToPair) }
            on<OnAppGoesIntoForeground> { transitionTo(PMState.MainActivityPairedMonitoring) }
            on<OnAppGoesIntoBackground> { dontTransition(PMSideEffect.NoOp) }

        }
        onTransition {
            // An Invalid transition is logged and then thrown as IllegalStateException, so the
            // exception reaches whoever called transition().
            val validTransition = it as? StateMachine.Transition.Valid ?: run {
                val invalidTransition = it as StateMachine.Transition.Invalid
                appLogger.w(LOG_TAG, "PMStateMachine: PMEvent: was fired in illegal state  ${invalidTransition.fromState} -> ${invalidTransition.event}")
                throw IllegalStateException("Wrong state machine state transition \"${invalidTransition.fromState} -> ${invalidTransition.event}\" ")
            }

            val action = if (validTransition.sideEffect != null) {
                "with side effect:${validTransition.sideEffect}"
            } else {
                ""
            }
            appLogger.v(LOG_TAG, "PMStateMachine: Transitioning from: ${it.fromState} to: ${validTransition.toState} through event: ${it.event} StateMachine:$this this:$this@PMStateMachine$action")
            // Only NoOp skips the hooks, and null does not. For example, OnAppStarted from Start
            // has a null side effect, so processExit does nothing for Start and processEnter calls
            // setInitialNotLoggedInState.
            if (validTransition.sideEffect != PMSideEffect.NoOp) {
                processEvent(it.fromState, validTransition.toState, it.event, validTransition.sideEffect)
                processExit(it.fromState, validTransition.toState, it.event, validTransition.sideEffect)
                processEnter(it.fromState, validTransition.toState, it.event, validTransition.sideEffect)
                // The post comes after processEnter, so when a nested OnStartMonitoring runs, its
                // EventStateChange is posted before the outer one.
                val bus = EventBus.getDefault()
                bus.post(PMStateMachine.EventStateChange(it.fromState, validTransition.toState, it.event, validTransition.sideEffect))
            }
        }
    }

    /**
     * Reads the machine's current state at the moment of the call.
     */
    val state: PMState
        get() = stateMachine.state

    /**
     * The message carried on the EventBus after each state change. sideEffect is null when the
     * transition declared none.
     */
    data class EventStateChange(val from: PMState, val to: PMState, val event: PMEvent, val sideEffect: PMSideEffect? = null)

    /**
     * Every event enters the machine only through this method, including the nested
     * OnStartMonitoring sent by processPairingChangeToPaired.
     */
    fun transition(event: PMEvent) {
        appLogger.v(LOG_TAG, "STATEMANAGER: transition with Event $event with StateMachine:${StateMachine.hashCode()} and PMStateMachine:this ${this.hashCode()}")
        stateMachine.transition(event)
    }

    internal fun processEvent(fromState: PMState, toState: PMState, event: PMEvent, sideEffect: PMSideEffect?) {
        when {
            event == OnLoggedOut -> {
            }
        }
    }



    internal fun processEnter(fromState: PMState, toState: PMState, event: PMEvent, sideEffect: PMSideEffect?) {
        appLogger.i(LOG_TAG, "OnEnter $toState  Event:$event")
        // Chooses the PMStateManager setup call by the target state. All calls pass true as their
        // last argument.
        when (toState) {
            is PMState.Start -> {
                // No transition in the table targets Start, so reaching this branch means the
                // table and this method disagree.
                throw IllegalStateException("Will never fire the initial state")
            }
            is PMState.WaitingForLogin -> {
                stateManager.setInitialNotLoggedInState(fromState, toState, true)
            }
            is PMState.AppStartedWaitingForPair -> {
                // When this side effect is UnpairToUnpair, the state is already
                // AppStartedWaitingForPair, so setup is skipped.
                when (sideEffect) {
                    PMSideEffect.PairStateUnpairToUnpair -> {
                        return
                    }
                    else -> {}
                }
                stateManager.seInitialWaitingForPairingState(fromState, toState, true)
            }
            is PMState.MainActivityPairedNotMonitoring -> {
                stateManager.setPairedInActivityState(fromState, toState, true)
                // In each of the three paired states, the state manager is set up first and the
                // pairing side effect is handled afterwards.
                processPairingChangeToPaired(fromState, toState, sideEffect)
            }
            is PMState.MainActivityPairedMonitoring -> {
                stateManager.setPairedInActivityMonitoringState(fromState, toState, true)
                processPairingChangeToPaired(fromState, toState, sideEffect)
            }
            is PMState.NoMainActivityMonitoring -> {
                stateManager.setOnlyServiceRunning(fromState, toState, true)
                processPairingChangeToPaired(fromState, toState, sideEffect)
            }
        }
    }

    /**
     * Handles only pairing side effects: UnpairToPair and PairToPair notify pairingsChanged, and
     * the other cases do nothing.
     */
    private fun processPairingChangeToPaired(fromState: PMState, toState: PMState, sideEffect: PMSideEffect?) {
        when (sideEffect) {
            PMSideEffect.PairStateUnpairToPair -> {
                stateManager.pairingsChanged()
                if (toState is PMState.MainActivityPairedNotMonitoring) {
                    // Sent only when entering the not-monitoring state, so a fresh pairing goes
                    // straight on to MainActivityPairedMonitoring. This works because
                    // MainActivityPairedNotMonitoring accepts OnStartMonitoring.
                    transition(PMEvent.OnStartMonitoring)
                }
            }
            PMSideEffect.PairStatePairToPair -> {
                stateManager.pairingsChanged()
            }
            PMSideEffect.PairStatePairToUnpair -> {
            }
            PMSideEffect.PairStateUnpairToUnpair -> {

            }
            PMSideEffect.NoOp, null -> {
            }
        }
    }

    /**
     * Runs before processEnter, so PMStateManager receives the exit call for the old state before
     * the setup call for the new one.
     */
    internal fun processExit(fromState: PMState, toState: PMState, event: PMEvent, sideEffect: PMSideEffect?) {
        appLogger.i(LOG_TAG, "OnExit $fromState Event:$event")
        when (fromState) {
            PMState.Start -> {
            }
            PMState.WaitingForLogin -> {
                // Leaving WaitingForLogin always means a login was accepted, since OnLoggedIn is
                // the only event that moves out of that state.
                stateManager.setLoggedInState(fromState, toState, false)
            }
            PMState.AppStartedWaitingForPair -> {

            }
            PMState.MainActivityPairedNotMonitoring -> {

            }
            PMState.MainActivityPairedMonitoring -> {
                // Runs on every non-NoOp transition out of this state, including
                // PairStatePairToPair, which keeps the state unchanged.
                stateManager.exitMainActivityPaired(fromState, toState, sideEffect, true)
            }
            PMState.NoMainActivityMonitoring -> {
                stateManager.exitNoMainActivityPaired(fromState, toState, sideEffect, true)
            }
        }
    }
}
