/*
 * Drives Firebase UI sign-in from the app side. After a failed login it shows a blocking retry
 * dialog, and it reconciles the user held in RepUserInfo with the user FirebaseUIManager reports.
 * showRetryAlert either relaunches login through the given ActivityResultLauncher or finishes the
 * activity. doAutoLoginIfNeeded makes RepUserInfo follow Firebase whenever the two disagree.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import com.draratia.peaceofmind.sharedlibrary.R
import com.draratia.peaceofmind.sharedlibrary.login.FirebaseUIManager
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

/**
 * Helper to provide the cover code to interface with firebase UI
 */
class LoginHelper(
  private val appLogger: AppLogger,
  private val firebaseUIManager: FirebaseUIManager,
  private val repUserInfo: RepUserInfo
) {
  
  /**
   * Shows a non-cancelable error dialog whose message depends on whether any response came back;
   * the positive button uses the firebaseUIManager argument, not the constructor field.
   */
  fun showRetryAlert (
    activity: Activity,
    firebaseUIManager: FirebaseUIManager,
    idpResponse: IdpResponse?,
    callback: ActivityResultLauncher<Intent>
  ) {
    appLogger.d( LOG_TAG, "Show login retry dialog, activity $this" )
    // The dialog is skipped, with only a warning logged, when isFinishingOrDestroyed reports the
    // activity is going away.
    if( !isFinishingOrDestroyed( activity ) ) {
      val msg = if (idpResponse == null) {
        appLogger.i(LOG_TAG, "Sign in failed, no response from the Server")
        activity.applicationContext.getString(R.string.login_failed_with_no_response)
      } else {
        appLogger.i(LOG_TAG, "Sign in failed, with error: ${idpResponse.error}")
        activity.applicationContext.getString(R.string.login_failed_with_response)
      }
      
      AlertDialog.Builder(activity)
              .setTitle(R.string.login_error_title)
              .setMessage(msg + "\n\n" + activity.applicationContext.getString(R.string.login_have_to_log_in))
              .setPositiveButton(
                      R.string.login_have_to_log_positive,
                      object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                          appLogger.v(LOG_TAG, "Positive button clicked, activity:$this")
                          // dismiss() does not fire the cancel listener, so the activity stays
                          // alive while login is relaunched through callback.
                          dialog.dismiss()
                          firebaseUIManager.login(callback)
                        }
                      })
              .setNegativeButton(
                      R.string.login_have_to_log_negative
              ) { di, _ ->
                appLogger.v(LOG_TAG, "Negative button clicked")
                // cancel() fires the cancel listener below, which finishes the activity. With
                // setCancelable(false), back presses and outside taps cannot cancel, so this
                // button is the only path there.
                di.cancel()
              }
              .setOnCancelListener {
                appLogger.v(LOG_TAG, "Dialog canceled, finish main activity")
                activity.finish()
              }
              .setOnDismissListener {
                appLogger.v(LOG_TAG, "Dialog dismissed")
              }
              .setCancelable(false)
              .setIcon(android.R.drawable.ic_dialog_alert)
              .show()
    } else {
      appLogger.w( LOG_TAG, "Trying to show alert when activity is going away")
    }
  }
  
  
  /**
   * Checks whether firebase UI has a logged in user and keeps repUserInfo in sync with it.
   *
   * @return True if we are logged in via firebase UI
   */
  fun doAutoLoginIfNeeded(): Boolean {
    var retVal = false
    
    val firebaseUser = firebaseUIManager.getCurrentUser()
    if( firebaseUser != null) {
      retVal = true
      appLogger.d( LOG_TAG, "LOGIN: already logged in with currentUser ${firebaseUser.email}" )
      // A null loggedInUser also counts as a mismatch, so an empty repository is filled from
      // Firebase.
      if( repUserInfo.loggedInUser.value?.uid != firebaseUser.uid ) {
        
        appLogger.i( LOG_TAG, "Firebase says logged in with ${firebaseUser.email} while repUserInfo ${repUserInfo.loggedInUser.value?.email}, need to update the repUserInfo value" )
        repUserInfo.setLoggedInUserFromFirebase()
      } else {
        appLogger.d(LOG_TAG, "Both firebase and repUserInfo agree on logged in user")
      }
      
    } else if( !repUserInfo.isLoggedIn() ) {
      appLogger.d(LOG_TAG, "LOGIN: not logged in")
    } else {
      // RepUserInfo holds a user that Firebase does not report. The mismatch is recorded in
      // Crashlytics as a non-fatal exception and the stale user is removed, so the result stays
      // false.
      appLogger.w( LOG_TAG, "already logged in with mUserRepository $repUserInfo but firebaseUIManager thinks we are not")
      Firebase.crashlytics.recordException(IllegalStateException("Already logged in with mUserRepository $repUserInfo but firebaseUIManager thinks w\u0567 are not"))
      repUserInfo.removeLoggedInUser()
    }
    return retVal
  }
}
