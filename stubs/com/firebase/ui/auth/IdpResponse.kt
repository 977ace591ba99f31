// Stand-in for com.firebase.ui.auth.IdpResponse (firebase-ui-auth cannot be resolved here): the sign-in
// outcome carried in the result intent; error is null after a successful sign-in.
package com.firebase.ui.auth

import android.content.Intent

class IdpResponse(val error: FirebaseUiException?) {

    override fun toString(): String = "IdpResponse(error=$error)"

    companion object {
        private const val EXTRA_RESPONSE = "extra_idp_response"
        private const val EXTRA_ERROR_CODE = "extra_idp_error_code"
        private const val EXTRA_ERROR_MESSAGE = "extra_idp_error_message"

        @JvmStatic
        fun fromResultIntent(resultIntent: Intent?): IdpResponse? {
            if (resultIntent == null || !resultIntent.hasExtra(EXTRA_RESPONSE)) return null
            val error = if (resultIntent.hasExtra(EXTRA_ERROR_CODE)) {
                FirebaseUiException(resultIntent.getIntExtra(EXTRA_ERROR_CODE, 0), resultIntent.getStringExtra(EXTRA_ERROR_MESSAGE) ?: "")
            } else null
            return IdpResponse(error)
        }
    }
}
