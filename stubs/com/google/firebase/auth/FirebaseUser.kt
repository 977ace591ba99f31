// Stand-in for com.google.firebase.auth.FirebaseUser (firebase-auth is not served): the signed-in
// account as the app reads it; a test or a run makes one.
package com.google.firebase.auth

class FirebaseUser(val uid: String, val email: String?, val displayName: String?) {
    override fun toString(): String = "FirebaseUser(uid=$uid, email=$email, displayName=$displayName)"
}
