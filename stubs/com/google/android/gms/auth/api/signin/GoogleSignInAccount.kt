// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (play-services-auth, not on the class path:
// sign-in asks Google Play services on a phone). A signed-in Google account and the scopes granted to the app.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

class GoogleSignInAccount internal constructor(val email: String) {
    internal val granted = LinkedHashSet<Scope>()

    val grantedScopes: Set<Scope>
        get() = synchronized(granted) { granted.toSet() }
}
