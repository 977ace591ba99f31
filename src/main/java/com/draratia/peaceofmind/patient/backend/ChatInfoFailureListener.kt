/*
 * Stateless task failure listener that drops each exception without logging or rethrowing it.
 */
package com.draratia.peaceofmind.patient.backend

import com.google.android.gms.tasks.OnFailureListener

private object ChatInfoFailureListener : OnFailureListener {
    override fun onFailure(e: Exception) {
        // Failures are ignored
    }
}
