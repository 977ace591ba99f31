/*
 * Hides the progress spinner; nothing else changes on completion.
 */
package com.draratia.peaceofmind.patient.fragment

internal fun FragmentChat.makeQueryCompleted() {
    hideProgressSpinner()
}
