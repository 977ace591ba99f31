// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served and there is no
// sign-in service here). Signed out at first; a completed FirebaseUI sign-in sets the user that
// AuthUI.signInUser names, sign-out clears it, and a test or a run may also set currentUser directly.
package com.google.firebase.auth

class FirebaseAuth private constructor() {

    @Volatile
    var currentUser: FirebaseUser? = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
