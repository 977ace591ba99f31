/*
 * LoginActivity gets the user signed in and paired before the main screen opens. On create it
 * either auto-logs in or checks the network and starts a FirebaseUI sign-in flow through
 * flowManager. A successful sign-in records the user in repUserInfo. fetchPairingAndGoToMain then
 * loads the pairing record on the IO dispatcher until it succeeds, fires OnLoggedIn on the state
 * machine when it is in WaitingForLogin, and opens MainActivity. The alreadySigningIn flag is
 * shared by ensureLogin and the result callback so that a second sign-in flow is not started while
 * one is running.
 */
package com.draratia.peaceofmind.patient.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.backend.BackendHelper
import com.draratia.peaceofmind.patient.statemachine.PMEvent
import com.draratia.peaceofmind.patient.statemachine.PMState
import com.draratia.peaceofmind.patient.statemachine.PMStateMachine
import com.draratia.peaceofmind.patient.util.NoNetworkDialog
import com.draratia.peaceofmind.sharedlibrary.login.FirebaseUIManager
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.LoginHelper
import com.draratia.peaceofmind.sharedlibrary.utils.NetworkStateHelperShared
import com.draratia.peaceofmind.sharedlibrary.utils.getBuildVersionString
import com.draratia.peaceofmind.sharedlibrary.utils.isFinishingOrDestroyed
import com.firebase.ui.auth.FirebaseAuthUIActivityResultContract
import com.firebase.ui.auth.IdpResponse
import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import org.koin.core.component.KoinComponent
import org.koin.java.KoinJavaComponent

class LoginActivity : ActivityBase(), KoinComponent {
    private val log: AppLogger by inject()
    private val flowManager: FirebaseUIManager by inject()
    private val repUserInfo: RepUserInfo by inject()
    private val backendHelper: BackendHelper by inject()
    private val stateMachine: PMStateMachine by inject()
    private val networkStateHelper: NetworkStateHelperShared by inject()
    private val loginHelper: LoginHelper by inject()

    /**
     * The companion is its own KoinComponent and injects the logger through KoinJavaComponent, so
     * the static showActivity can log before any LoginActivity instance exists.
     */
    companion object : KoinComponent {
        const val LOGIN_OPERATION_FAILED = "Failed"
        const val LOGIN_OPERATION_SUCCEED = "Successful"

        private val log: AppLogger by KoinJavaComponent.inject(
            AppLogger::class.java,
        )

        // Opens LoginActivity from another activity and finishes the caller. Any given extras and
        // the caller's intent data URI are copied onto the new intent.
        fun showActivity(
            fromActivity: Activity,
            bundle: Bundle?,
        ) {
            log.i(LOG_TAG, "switching to LoginActivity")

            // Starting a new activity from one that is already going away is skipped, and only a
            // log line is written.
            if (fromActivity.isFinishingOrDestroyed()) {
                log.i(
                    LOG_TAG,
                    "LoginActivity showActivity called from ${fromActivity.localClassName} isFinishingOrDestroyed:true, bailing out",
                )
                return
            }

            val intent =
                Intent(
                    fromActivity,
                    LoginActivity::class.java,
                )
            bundle?.let {
                intent.putExtras(it)
            }
            intent.data = fromActivity.intent.data
            // reuse an existing LoginActivity, closing the activities above it
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            fromActivity.startActivity(intent)
            // The caller finishes right after the start, so the back button does not return to it.
            fromActivity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_generic_for_login_permissions)

        this.supportActionBar?.hide()
        // When auto-login succeeds, the version label and network check are skipped and the code
        // goes straight to fetching the pairing record.
        if (loginHelper.doAutoLoginIfNeeded()) {
            log.i(
                LOG_TAG,
                "SIGNINGCHECK: LOGOUTDEBUG: we are already logged in on LoginActivity.onCreate at state ${stateMachine.state}",
            )
            fetchPairingAndGoToMain()
        } else {
            setupAppVersion()

            loginIfNeededAndPossible()
        }
    }

    /**
     * Close callback of NoNetworkDialog: true means the user declined the warning, so the activity
     * finishes; false leaves it open.
     */
    private fun closeAppIfNeeded(warningDeclined: Boolean) {
        if (warningDeclined) {
            finish()
        }
    }

    /**
     * Retry callback of NoNetworkDialog: it runs the network check again, which can show a new
     * dialog if the device is still offline.
     */
    private fun retryConnectionCheck(retryPressed: Boolean) {
        if (retryPressed) {
            loginIfNeededAndPossible()
        }
    }

    private fun loginIfNeededAndPossible() {
        if (!networkStateHelper.isOnline) {
            val noNetworkDialog = NoNetworkDialog(this, ::closeAppIfNeeded, ::retryConnectionCheck)
            noNetworkDialog.show()
        } else {
            ensureLogin()
        }
    }

    private fun setupAppVersion() {
        val versionString = getBuildVersionString(this, R.string.loading_version_text)
        findViewById<TextView>(R.id.loading_app_version).text = versionString
    }

    /**
     * Returns true once the pairing record is read. On failure it switches to Main, shows a dialog
     * and suspends until Retry is pressed, then returns false so that the caller tries again.
     */
    private suspend fun fetchPairingRecord(bundle: Bundle?): Boolean {
        return withContext(Dispatchers.IO) {
            val result = backendHelper.getCurrentPairingInfo()
            if (!result.isFailure) {
                log.i(LOG_TAG, "Successfully read the pairing record")
                return@withContext true
            } else {
                val exception = result.exceptionOrNull()
                log.e(exception, LOG_TAG, "Failed to get pairing record")
                withContext(Dispatchers.Main) {
                    // show alerts on Main thread
                    return@withContext suspendCoroutine<Boolean> { continuation ->
                        val exception = exception
                        var messageResourceId = R.string.failed_login_try_again
                        // Only a Firestore UNAVAILABLE code gets its own message; any other or
                        // null exception falls back to the generic try-again text.
                        if (exception is FirebaseFirestoreException) {
                            if (exception.code == FirebaseFirestoreException.Code.UNAVAILABLE) {
                                messageResourceId = R.string.firestore_error_unavailable
                            }
                        }
                        AlertDialog.Builder(
                            this@LoginActivity,
                        ).apply {
                            setTitle(R.string.firestore_error_title)
                            setMessage(messageResourceId)
                            setPositiveButton(getString(R.string.retry_login)) { dialog, _ ->
                                dialog.dismiss()
                                continuation.resume(false)
                            }
                            // The dialog cannot be cancelled, so the Retry button is the only way
                            // the continuation resumes; a dismissal by other means would leave the
                            // coroutine suspended.
                            setCancelable(false)
                            show()
                        }
                    }
                }
            }
        }
    }

    private fun fetchPairingAndGoToMain() {
        lifecycleScope.launch {
            var finished = false
            // This loop ends only after a successful read; each failed pass waits on the retry
            // dialog, so the loop does not spin.
            while (!finished) {
                finished = fetchPairingRecord(null)
            }
            // OnLoggedIn is sent only from WaitingForLogin; in any other state the state machine
            // is left as it is and MainActivity still opens.
            if (stateMachine.state == PMState.WaitingForLogin) {
                stateMachine.transition(PMEvent.OnLoggedIn)
            }
            withContext(Dispatchers.Main) {
                // The activity's original extras are passed on to MainActivity.
                MainActivity.showMainActivity(this@LoginActivity, this@LoginActivity.intent.extras)
            }
        }
    }

    /**
     * Set by ensureLogin and cleared by the result callback, so repeated network retries do not
     * launch overlapping sign-in flows.
     */
    private var alreadySigningIn = false

    private fun ensureLogin() {
        log.i(LOG_TAG, "Signing in ...")
        if (!alreadySigningIn) {
            alreadySigningIn = true
            // The FirebaseUI flow is launched only when repUserInfo reports no login; the log line
            // also records which Firebase user, if any, is currently signed in.
            if (!repUserInfo.isLoggedIn()) {
                val user = FirebaseAuth.getInstance().currentUser
                log.i(
                    LOG_TAG,
                    "repUserInfo says not logged in while Firebase says  ${user?.email} is logged in",
                )

                flowManager.login(launcher = activityResultCallback)
            }
        } else {
            log.w(LOG_TAG, "We are are already in the process of signing in, no need to call again")
        }
    }

    /**
     * The launcher is registered as a field initializer, so registration happens during
     * construction, before the activity starts, as the Activity Result API requires.
     */
    private val activityResultCallback: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            FirebaseAuthUIActivityResultContract(),
        ) {
                result: FirebaseAuthUIAuthenticationResult ->
            log.i(LOG_TAG, "Login returned with response ${result.resultCode}")
            val response: IdpResponse? = result.idpResponse
            // RESULT_OK stores the Firebase user in repUserInfo and moves on to pairing; any other
            // result, including a cancel with a null response, shows the retry alert.
            if (result.resultCode == RESULT_OK) {
                repUserInfo.setLoggedInUserFromFirebase()
                log.i(LOG_TAG, "Next: Signed in successfully")
                fetchPairingAndGoToMain()
            } else {
                val errorCode = response?.error?.errorCode
                log.d(LOG_TAG, "Login failed with errorCode: $errorCode")
                showLoginRetryAlert(response)
            }
            // The flag is cleared after both outcomes, so a later ensureLogin call can start a new
            // flow.
            alreadySigningIn = false
        }

    /**
     * Hands the same launcher to loginHelper, so a retry started from the alert returns through
     * activityResultCallback.
     */
    private fun showLoginRetryAlert(response: IdpResponse?) {
        loginHelper.showRetryAlert(this, flowManager, response, activityResultCallback)
    }
}
