/*
 * Lists the patient state machine's states, from Start through login and waiting for a pairing to
 * monitoring with or without the main activity.
 */
package com.draratia.peaceofmind.patient.statemachine

sealed class PMState {
    object Start : PMState()
    object WaitingForLogin : PMState()

    object AppStartedWaitingForPair : PMState()

    object MainActivityPairedNotMonitoring : PMState()
    object MainActivityPairedMonitoring : PMState()

    object NoMainActivityMonitoring : PMState()

    /**
     * Shows the state's class name, such as "Start".
     */
    override fun toString(): String {
        return this::class.simpleName!!
    }
}
