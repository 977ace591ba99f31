// Stand-in for com.firebase.ui.auth.FirebaseUiException (firebase-ui-auth cannot be resolved here): why
// a sign-in failed.
package com.firebase.ui.auth

class FirebaseUiException(val errorCode: Int, message: String) : Exception(message)
