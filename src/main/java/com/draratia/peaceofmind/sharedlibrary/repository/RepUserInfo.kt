/*
 * Keeps the signed-in Firebase user in a LiveData and exposes its uid, email and display name.
 * setLoggedInUserFromFirebase copies FirebaseAuth's current user in, logs a Google login to
 * analytics and tags Bugfender and Crashlytics with the email. removeLoggedInUser clears the
 * LiveData. Writes use setValue, so they must run on the main thread, and firebaseId and email
 * throw while no user is set.
 */
package com.draratia.peaceofmind.sharedlibrary.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.bugfender.sdk.Bugfender
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LoginContentType
import com.draratia.peaceofmind.sharedlibrary.utils.LoginMethod
import com.draratia.peaceofmind.sharedlibrary.utils.LoginOperation
import com.draratia.peaceofmind.sharedlibrary.utils.PMAnalyticsHelper
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import org.koin.core.component.KoinComponent

class RepUserInfo(private val appLogger: AppLogger, val pmAnalyticsHelper: PMAnalyticsHelper) : KoinComponent {
    private val _loggedInUser = MutableLiveData<FirebaseUser?>()
    val loggedInUser: LiveData<FirebaseUser?>
        get() = _loggedInUser

    // To be guarded because LiveData can be null
    val firebaseId: String
        get() = _loggedInUser.value!!.uid

    /**
     * Throws if no user is set or if the user has no email; displayName instead returns null in
     * both cases.
     */
    val email: String
        get() = _loggedInUser.value!!.email!!

    val displayName: String?
        get() = _loggedInUser.value?.displayName

    fun isLoggedIn(): Boolean {
        // This is to know whether user is logged in or not
        return _loggedInUser.value != null
    }

    private fun setLoggedInUser(currentUser: FirebaseUser?) {
        // The previous user's email is read directly from the user, so a missing email is logged
        // as null.
        appLogger.i(LOG_TAG, "LGOFFDBG: Setting logged in user from ${_loggedInUser.value?.email ?: "null"} to ${currentUser?.email}")
        _loggedInUser.value = currentUser
        // Diagnostic tags are set only for a non-null user, with "No email" when the email is
        // missing. Clearing the user leaves them as they were.
        if (currentUser != null) {
            Bugfender.setDeviceString("user email", currentUser?.email
                ?: "No email")
            Firebase.crashlytics.apply {
                this.setUserId(currentUser?.email
                    ?: "No email")

            }
        }
    }

    fun setLoggedInUserFromFirebase() {
        val currentUser = FirebaseAuth.getInstance().currentUser
        appLogger.d(LOG_TAG, "Set logged in user to $currentUser")
        // If FirebaseAuth has no current user, nothing changes and any user stored earlier stays
        // in place.
        if (currentUser != null) {
            setLoggedInUser(currentUser)
            pmAnalyticsHelper.logLogin(
                LoginOperation.LoggedIn,
                LoginMethod.Google,
                LoginContentType.Success
            )
            // These reads go through the getters, which now resolve to the user just stored.
            appLogger.i(LOG_TAG, "Timing: Signed in successfully with uid $firebaseId")
            appLogger.i(LOG_TAG, "DisplayName: $displayName")
            appLogger.i(LOG_TAG, "Email: $email")
            appLogger.i(LOG_TAG, "UserId: $firebaseId")
        }
    }

    fun removeLoggedInUser() {
        setLoggedInUser(null)
    }
}
