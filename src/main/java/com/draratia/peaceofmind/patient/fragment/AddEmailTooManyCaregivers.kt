/*
 * As a no-argument callback, hides the fragment's progress spinner, then shows its
 * too-many-caregivers alert.
 */
package com.draratia.peaceofmind.patient.fragment

internal class AddEmailTooManyCaregivers(private val fragment: CaregiversFragment) : () -> Unit {
    override fun invoke() {
        hideSpinner()
    }

    private fun hideSpinner() {
        fragment.mProgressSpinner.hideProgressSpinner()
        fragment. showTooManyCaregiversAlert()
    }
}
