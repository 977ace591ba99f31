/*
 * Lists the events that drive the patient state machine, one singleton object each, so a `when`
 * over them can be exhaustive.
 */
package com.draratia.peaceofmind.patient.statemachine

sealed class PMEvent {
    object OnAppStarted : PMEvent()
    object OnLoggedIn : PMEvent()
    object OnLoggedOut : PMEvent()
    object OnPairingsChanged : PMEvent()
    object OnNoPairings : PMEvent()
    object OnStartMonitoring : PMEvent()
    object OnStopMonitoring : PMEvent()
    object OnAppGoesIntoForeground : PMEvent()
    object OnAppGoesIntoBackground : PMEvent()

    /**
     * Prints the object's class name, so OnLoggedIn shows as "OnLoggedIn".
     */
    override fun toString(): String {
        return this::class.simpleName!!
    }
}
