// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth, not on the class path: sign-in
// and the consent screen belong to Google Play services on a phone). Per application: no account is signed in and
// nothing is granted until a test or a run calls grantPermissions (what the user allowing the consent screen would
// do); requestPermissions only records the request, readable through permissionRequests.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Context
import java.util.WeakHashMap

object GoogleSignIn {

    class PermissionRequest(
        val requestCode: Int,
        val account: GoogleSignInAccount?,
        val extension: GoogleSignInOptionsExtension,
    )

    private class State {
        var account: GoogleSignInAccount? = null
        val requests = mutableListOf<PermissionRequest>()
    }

    private val states = WeakHashMap<Context, State>()

    private fun stateOf(context: Context) = states.getOrPut(context.applicationContext) { State() }

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? =
        synchronized(states) { stateOf(context).account }

    @JvmStatic
    fun hasPermissions(account: GoogleSignInAccount?, extension: GoogleSignInOptionsExtension): Boolean =
        account != null && account.grantedScopes.containsAll(extension.impliedScopes)

    @JvmStatic
    fun requestPermissions(
        activity: Activity,
        requestCode: Int,
        account: GoogleSignInAccount?,
        extension: GoogleSignInOptionsExtension,
    ) {
        synchronized(states) { stateOf(activity).requests += PermissionRequest(requestCode, account, extension) }
    }

    /** The requests made so far, oldest first. */
    @JvmStatic
    fun permissionRequests(context: Context): List<PermissionRequest> =
        synchronized(states) { stateOf(context).requests.toList() }

    /** Signs in [email] (unless it is the account already signed in) and grants it the scopes of [extension]. */
    @JvmStatic
    fun grantPermissions(context: Context, email: String, extension: GoogleSignInOptionsExtension): GoogleSignInAccount {
        val account = synchronized(states) {
            val state = stateOf(context)
            state.account?.takeIf { it.email == email } ?: GoogleSignInAccount(email).also { state.account = it }
        }
        synchronized(account.granted) { account.granted += extension.impliedScopes }
        return account
    }
}
