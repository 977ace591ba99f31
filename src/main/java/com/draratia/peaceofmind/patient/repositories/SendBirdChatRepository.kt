/*
 * Connects the patient to SendBird chat and makes sure a group channel exists for them.
 * connectSendBirdUser connects with the stored email, then hands the user to setSBUser, which asks
 * the backend for chat info and either stores the channel url it returns or creates a new public
 * channel whose url is saved to the backend and locally. The SDK's callback calls are wrapped in
 * suspendCoroutine so callers can await them, resuming from the callback or from the catch block.
 * The user, channel url and group channel state lives in the base class and is read by
 * isChatSetupProperly.
 */
package com.draratia.peaceofmind.patient.repositories

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.draratia.peaceofmind.patient.PatientApplication
import com.draratia.peaceofmind.patient.R
import com.draratia.peaceofmind.patient.backend.BackendHelper
import com.draratia.peaceofmind.patient.sensorhw.FirebaseMessagingService
import com.draratia.peaceofmind.sharedlibrary.SendBirdChatRepositoryBase
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMResult
import com.draratia.peaceofmind.sharedlibrary.utils.crashInDebug
import com.draratia.peaceofmind.sharedlibrary.utils.reportExceptionWithText
import com.draratia.peaceofmind.sharedlibrary.utils.throwOnFailure
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelParams
import com.sendbird.android.SendBird
import com.sendbird.android.User
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Patient-side chat repository; the base class holds the shared SendBird state and push
 * registration, and userInfo is resolved through Koin rather than the constructor.
 */
class SendBirdChatRepository(
    private val backendHelper: BackendHelper,
    appLogger: AppLogger,
    sendBirdPushHandler: FirebaseMessagingService,
    private val context: Context,
    private val eventBus: EventBus
) : SendBirdChatRepositoryBase(appLogger, sendBirdPushHandler, eventBus),
    KoinComponent {
    /**
     * Resolved lazily on first access; its email forms the SendBird user id in connectToSendBird.
     */
    private val userInfo by inject<RepUserInfo>()

    /**
     * Called when user connects to the SendBird server or there's SendBird related error message.
     */
    suspend fun setSBUser(user: User?) {
        // The user is stored before any backend call, so passing null clears it and skips the
        // channel lookup entirely.
        senDBirdUser = user
        if (senDBirdUser == null) {
            return
        }

        // On failure nothing is stored and no channel is created; the error goes to Crashlytics
        // with a default message when the result carries no exception.
        val result = backendHelper.retrieveChatInfo()
        if (!result.isSuccess) {
            appLogger.w(LOG_TAG, "SBDM: Could not get Url for chat something went Wrong")
            Firebase.crashlytics.recordException(result.exceptionOrDefault("Could not get Url for chat something went Wrong"))
            return
        }

        // Use the stored channel url, or create a group channel when there is none.
        result.getOrNull()?.let { chatInfo ->
            setChannelUrl(chatInfo)
        } ?: createGroupChannelIfNeeded().also {
            // Runs only after createGroupChannelIfNeeded has finished, when the chat info is null
            // or setChannelUrl's result is null.
            appLogger.d(LOG_TAG, "SBDM: We should not enter here")
        }
    }

    /**
     * A true result means either a channel was just requested or the existing one is usable, so
     * the error dialog appears only when a url exists but isChatSetupProperly is false.
     */
    private suspend fun createGroupChannelIfNeeded() {
        if (createChatChannelIfNeeded()) {
            return
        }

        // Switches to the main thread because building and showing an AlertDialog is UI work.
        withContext(Dispatchers.Main) {
            showSendBirdErrorDialog()
        }
    }

    internal fun showSendBirdErrorDialog() {
        // A dialog needs an activity window; with no activity in front there is none to show it on.
        AlertDialog.Builder(PatientApplication.instance.currentActivity ?: return)
            .setMessage(R.string.error_connecting_chat_message)
            .setTitle(R.string.error_connecting_chat_title)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
            }
            .show()
    }

    /**
     * All three must hold: a user is set, a group channel value is present, and the SendBird
     * connection is currently OPEN; any one missing gives false.
     */
    fun isChatSetupProperly(): Boolean =
        senDBirdUser != null && mGroupChannel.value != null &&
                SendBird.getConnectionState() == SendBird.ConnectionState.OPEN

    /**
     * Creates a new GroupChannel.
     */
    private suspend fun createGroupChannel() {
        // A public, non-distinct channel named PeaceOfMind, with senDBirdUser as operator and
        // sendBirdUser as member.
        val params = GroupChannelParams()
        params.setPublic(true)
        params.setDistinct(false)
        params.setOperators(listOf(senDBirdUser))
        params.setOperatorUserIds(listOf(senDBirdUser?.userId))
        params.addUser(sendBirdUser)
        params.setName("PeaceOfMind")

        suspendCoroutine { continuation: Continuation<Unit> ->
            try {
                // The callback moves to the application scope on IO so the backend write can run
                // there, and the continuation is resumed only after that work ends.
                GroupChannel.createChannel(params) { groupChannel, e ->
                    PatientApplication.instance.applicationScope.launch(Dispatchers.IO) {
                        // On an SDK error nothing is stored; the caller still resumes normally and
                        // cannot tell a failed creation from a successful one.
                        e?.let {
                            reportExceptionWithText(
                                Firebase,
                                e,
                                "SBDM: something went wrong while creating channel exception = $e",
                                LOG_TAG
                            )
                        } ?: run {
                            // Store the new channel url in the backend and locally.
                            val channelUrl = groupChannel.url
                            // The url is written to the backend patient table first and then kept
                            // locally, so later setSBUser calls find it via retrieveChatInfo.
                            backendHelper.makePatientInfoTable(channelUrl)

                            setChannelUrl(channelUrl)
                            appLogger.d(
                                LOG_TAG,
                                "SBDM: Group channel created with value = $channelUrl"
                            )
                        }
                        // Resumed exactly once per callback, on both the error and the success
                        // path.
                        continuation.resume(Unit)
                    }
                }
            } catch (e: Exception) {
                reportExceptionWithText(
                    Firebase,
                    e,
                    "SBDM: something went wrong while creating channel exception = $e",
                    LOG_TAG
                )
                // Covers createChannel throwing before any callback, which would otherwise leave
                // the caller suspended.
                continuation.resume(Unit)
            }
        }
    }

    /**
     * Creates a new group channel if channelUrl is `null`, otherwise
     * reports whether the chat is set up properly.
     */
    private suspend fun createChatChannelIfNeeded(): Boolean {
        // With a stored url no channel is created; the result reflects the current connection and
        // channel state instead.
        channelUrl?.let {
            appLogger.i(LOG_TAG, "SBDM: chat channel already exists")
            return isChatSetupProperly()
        }
        createGroupChannel()
        // Returns true even if creation failed, since createGroupChannel reports errors only to
        // Crashlytics.
        return true
    }

    /**
     * Connects the SendBird user if no user is connected yet.
     */
    suspend fun connectSendBirdUser(): PMResult<Boolean> {
        appLogger.d(LOG_TAG, "SBDM: Calling initSendBirdUser")

        // Already connected: succeeds at once without contacting SendBird.
        if (null != sendBirdUser) {
            return PMResult(true)
        }
        try {
            appLogger.d(LOG_TAG, "SBDM: initSendBirdUser before suspend")
            appLogger.d(LOG_TAG, "SBDM: initSendBirdUser disconnect done, calling connect")

            // On success the user goes through setSBUser, which also fetches chat info and may
            // create a channel before this returns.
            val result = connectToSendBird()
            if (result.isSuccess) {
                result.throwOnFailure()
                setSBUser(result.getOrNull())
                return PMResult(true)
            }
            // Clearing the user on failure keeps isChatSetupProperly false.
            setSBUser(null)
            return PMResult.failure(result.exceptionOrDefault("SBDM: Connection failed"))
        } catch (e: Exception) {
            reportExceptionWithText(
                Firebase,
                e,
                "SBDM: Exception was thrown while trying to disconnect from SendBird: $e",
                LOG_TAG
            )
            // Clear the user and try to connect to SendBird again.
            setSBUser(null)
            // A second connect attempt whose result is ignored; this call still returns the
            // original exception as a failure.
            connectToSendBird()

            return PMResult.failure(e)
        }
    }

    /**
     * Resolves to true once SendBird confirms the disconnect, or false if the disconnect call
     * throws.
     */
    suspend fun disconnectToSendBird(): Boolean {
        return suspendCoroutine { continuation: Continuation<Boolean> ->
            try {
                SendBird.disconnect {
                    appLogger.d(
                        LOG_TAG,
                        "SBDM: initSendBirdUser current user disconnected from server!!!"
                    )

                    continuation.resume(true)
                }
            } catch (e: Exception) {
                appLogger.e(
                    LOG_TAG,
                    "SBDM: initSendBirdUser exception while disconnect!!!"
                )

                continuation.resume(false)
            }
        }
    }

    private suspend fun connectToSendBird(): PMResult<User> {
        return suspendCoroutine { continuation: Continuation<PMResult<User>> ->
            try {
                // The SendBird user id is "Pt: " followed by the patient's email, so the same
                // email always maps to the same chat user.
                SendBird.connect("Pt: " + userInfo.email) { user, e ->
                    e?.let {
                        reportExceptionWithText(
                            Firebase,
                            e,
                            "SBDM: something went wrong while trying to connect sendBird!!! $e",
                            LOG_TAG
                        )
                        continuation.resume(PMResult.failure(e))
                    } ?: run {
                        // Push handling is registered only after a successful connect, before the
                        // caller resumes.
                        registerPushHandler()
                        appLogger.d(
                            LOG_TAG,
                            "SBDM: The user is connected to the server with user id = ${user.userId}"
                        )

                        continuation.resume(PMResult(user))
                    }
                }
            } catch (e: Exception) {
                reportExceptionWithText(
                    Firebase,
                    e,
                    "SBDM: something went wrong while trying to connect sendBird!!! $e",
                    LOG_TAG
                )
                // The continuation and a failure result are handed to crashInDebug for the
                // synchronous-exception path.
                crashInDebug(continuation, e, PMResult.failure(e), "Exception connecting SendBird!!")
            }
        }
    }

    /**
     * Unregisters the push handler if a SendBird user exists.
     */
    suspend fun unregisterPushHandlerIfNeeded() {
        // Without a user there is no registration to undo, so only an info message is logged;
        // otherwise unregistering runs on the IO dispatcher.
        if (sendBirdUser != null) {
            withContext(Dispatchers.IO) {
                val result = unregisterPushHandler()
                appLogger.d(LOG_TAG, "SBDM: unregisterPushHandler returned $result")
            }
        } else {
            appLogger.i(
                LOG_TAG,
                "SBDM:we could not unregister push handler if we are not connected to SendBird"
            )
        }
    }
}
