/*
 * Wraps hiding the fragment's progress spinner as a no-argument function value for callbacks.
 */
package com.draratia.peaceofmind.patient.fragment

internal class AddEmailHideSpinner(private val fragment: CaregiversFragment) : () -> Unit {
    override fun invoke() {
        hideSpinner()
    }

    private fun hideSpinner() {
        fragment.mProgressSpinner.hideProgressSpinner()
    }
}
