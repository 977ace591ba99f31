// Stand-in for com.firebase.ui.auth.FirebaseAuthUIActivityResultContract (firebase-ui-auth cannot be
// resolved here): launches the sign-in intent as given and reads its result. A sign-in that comes back
// RESULT_OK signs in AuthUI.signInUser; when no user was set there, the sign-in is treated as cancelled.
package com.firebase.ui.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult
import com.google.firebase.auth.FirebaseAuth

class FirebaseAuthUIActivityResultContract : ActivityResultContract<Intent, FirebaseAuthUIAuthenticationResult>() {

    override fun createIntent(context: Context, input: Intent): Intent = input

    override fun parseResult(resultCode: Int, intent: Intent?): FirebaseAuthUIAuthenticationResult {
        val response = IdpResponse.fromResultIntent(intent)
        if (resultCode != Activity.RESULT_OK) return FirebaseAuthUIAuthenticationResult(resultCode, response)
        val user = AuthUI.getInstance().signInUser
            ?: return FirebaseAuthUIAuthenticationResult(Activity.RESULT_CANCELED, null)
        FirebaseAuth.getInstance().currentUser = user
        return FirebaseAuthUIAuthenticationResult(resultCode, response ?: IdpResponse(null))
    }
}
