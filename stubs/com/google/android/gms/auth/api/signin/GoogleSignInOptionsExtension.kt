// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension (play-services-auth, not on the
// class path: sign-in asks Google Play services on a phone). What an options object (FitnessOptions) asks to be
// granted, as OAuth scopes.
package com.google.android.gms.auth.api.signin

import com.google.android.gms.common.api.Scope

interface GoogleSignInOptionsExtension {
    val impliedScopes: List<Scope>
}
