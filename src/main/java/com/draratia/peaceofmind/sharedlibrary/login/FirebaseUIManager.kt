/*
 * Wraps FirebaseUI and Firebase Auth for Google sign-in, sign-out, account deletion and
 * current-user lookup, and logs results through the injected logger and analytics helper. Sign-in
 * hands a prebuilt intent to a launcher owned by the caller, who then passes the returned Intent
 * to getResponseFromData to decode it. Sign-out suspends until the FirebaseUI task finishes and
 * returns a PMResult, while deletion only logs its outcome from a completion listener.
 */
package com.draratia.peaceofmind.sharedlibrary.login

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.ActivityResultLauncher

import com.draratia.peaceofmind.sharedlibrary.R
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.LoginContentType
import com.draratia.peaceofmind.sharedlibrary.utils.LoginMethod
import com.draratia.peaceofmind.sharedlibrary.utils.LoginOperation
import com.draratia.peaceofmind.sharedlibrary.utils.PMAnalyticsHelper
import com.draratia.peaceofmind.sharedlibrary.utils.PMResult
import com.draratia.peaceofmind.sharedlibrary.utils.reportExceptionWithText
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.ktx.Firebase

import kotlinx.coroutines.tasks.await

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Dependencies come from Koin through KoinComponent, so Koin must be started before appLogger or
 * pmAnalyticsHelper is first read.
 */
class FirebaseUIManager : KoinComponent {

    private val appLogger: AppLogger by inject()
    private val pmAnalyticsHelper: PMAnalyticsHelper by inject()

    /**
     * Only the Google provider is offered, and this list is handed to the intent builder when
     * autUI is first used.
     */
    val providers = arrayListOf(
        AuthUI.IdpConfig.GoogleBuilder().build()
    )

    // Sign-in intent, built on first use
    private val autUI: Intent by lazy {
        // Because of by lazy, the intent is built once on the first login call, and that same
        // Intent is launched on every later call.
        AuthUI.getInstance()
            .createSignInIntentBuilder()
            .setAvailableProviders(providers)
            .setLogo(R.drawable.ic_app_logo_tbg)
            .setIsSmartLockEnabled(true)
            .build()
    }

    /**
     * Launch the sign in process
     */
    fun login(launcher: ActivityResultLauncher<Intent>) {
        launcher.launch(autUI)
        pmAnalyticsHelper.logLogin(
            LoginOperation.LoggedIn,
            LoginMethod.Google,
            LoginContentType.Success
        )
    }

    /**
     * Decode the data returned from FirebaseUI
     */
    fun getResponseFromData(data: Intent?): IdpResponse? {
        return IdpResponse.fromResultIntent(data)
    }

    suspend fun signOut(context: Context): PMResult<Boolean> {
        // Any exception surfaced by await is reported and turned into a failed PMResult instead of
        // being thrown to the caller.
        return try {
            AuthUI.getInstance()
                .signOut(context)
                .await()
            appLogger.v(LOG_TAG, "Logged out")
            pmAnalyticsHelper.logLogin(
                LoginOperation.LoggedOut,
                LoginMethod.Google,
                LoginContentType.Success
            )
            PMResult(true)

        } catch (e: Exception) {
            Firebase.reportExceptionWithText(e, "Sign out failed", LOG_TAG)
            pmAnalyticsHelper.logLogin(
                LoginOperation.LoggedOut,
                LoginMethod.Google,
                LoginContentType.Failed
            )
            PMResult.failure(e)
        }
    }

    fun deleteAccount(activity: Activity) {
        AuthUI.getInstance()
            .delete(activity)
            .addOnCompleteListener {
                if (it.isSuccessful) {
                    appLogger.i(LOG_TAG, "Deleted the existing account")
                } else {
                    appLogger.i(LOG_TAG, "Account deletion failed")
                    // A failed task with no exception attached is only logged, not reported.
                    it.exception?.let { e ->
                        Firebase.reportExceptionWithText(e, "Account deletion failed", LOG_TAG)
                    }
                }
            }
    }

    fun getCurrentUser(): FirebaseUser? {
        return FirebaseAuth.getInstance().currentUser
    }
}
