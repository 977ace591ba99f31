// Stand-in for com.firebase.ui.auth.AuthUI (firebase-ui-auth cannot be resolved here: its BOM is not
// served; and there is no sign-in service). The sign-in intent only carries the chosen options; the
// account a completed sign-in returns is signInUser, which a test or a run sets (see
// FirebaseAuthUIActivityResultContract). signOut and delete sign the current user out.
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import androidx.annotation.DrawableRes
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

class AuthUI private constructor() {

    /** The account the sign-in service returns when a sign-in completes; null: no sign-in can complete. */
    @Volatile
    var signInUser: FirebaseUser? = null

    fun createSignInIntentBuilder(): SignInIntentBuilder = SignInIntentBuilder()

    fun signOut(context: Context): Task<Void> {
        FirebaseAuth.getInstance().currentUser = null
        return Tasks.forResult(null)
    }

    fun delete(context: Context): Task<Void> {
        FirebaseAuth.getInstance().currentUser = null
        return Tasks.forResult(null)
    }

    class IdpConfig private constructor(val providerId: String) {
        class GoogleBuilder {
            fun build(): IdpConfig = IdpConfig("google.com")
        }
    }

    class SignInIntentBuilder internal constructor() {
        private var providers: List<IdpConfig> = emptyList()
        private var logo = 0
        private var smartLock = true

        fun setAvailableProviders(idpConfigs: List<IdpConfig>): SignInIntentBuilder = apply { providers = idpConfigs }

        fun setLogo(@DrawableRes logo: Int): SignInIntentBuilder = apply { this.logo = logo }

        fun setIsSmartLockEnabled(enabled: Boolean): SignInIntentBuilder = apply { smartLock = enabled }

        fun build(): Intent = Intent(ACTION_SIGN_IN)
            .putStringArrayListExtra("providers", ArrayList(providers.map { it.providerId }))
            .putExtra("logo", logo)
            .putExtra("smartLock", smartLock)
    }

    companion object {
        const val ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN"
        private val instance = AuthUI()

        @JvmStatic
        fun getInstance(): AuthUI = instance
    }
}
