/*
 * Builds a new ProgressSpinner on each call, so callers never share one instance.
 */
package com.draratia.peaceofmind.patient.fragment

import com.draratia.peaceofmind.sharedlibrary.views.ProgressSpinner

internal val progressSpinnerFactory: () -> ProgressSpinner = {
    ProgressSpinner()
}
