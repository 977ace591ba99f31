/*
 * Wraps the SendBird SDK's callback APIs for a single group channel as suspend functions that
 * return PMResult, and tracks push-handler registration. Setting a channel URL looks up the
 * GroupChannel and publishes it through the mGroupChannel LiveData. Loading messages, paging from
 * a message id and marking as read all read that LiveData's current value, and they return an
 * empty list or a no-op success while it is null, so setChannelUrl must finish first.
 * registerPushHandler and unregisterPushHandler share the handlerRegistered flag, and remote
 * config supplies the page sizes.
 */
package com.draratia.peaceofmind.sharedlibrary

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import com.draratia.peaceofmind.sharedlibrary.utils.PMResult
import com.draratia.peaceofmind.sharedlibrary.utils.crashInDebug
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.sendbird.android.BaseChannel
import com.sendbird.android.BaseMessage
import com.sendbird.android.GroupChannel
import com.sendbird.android.MessageListParams
import com.sendbird.android.PreviousMessageListQuery
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.SendBirdPushHandler
import com.sendbird.android.SendBirdPushHelper
import com.sendbird.android.User

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.suspendCancellableCoroutine

import org.greenrobot.eventbus.EventBus
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Open base repository that receives its logger and push handler through the constructor; as a
 * KoinComponent it can resolve PMRemoteConfig lazily through inject.
 */
open class SendBirdChatRepositoryBase(
    internal val appLogger: AppLogger,
    private val sendBirdPushHandler: SendBirdPushHandler,
    private val eventBus: EventBus
) : KoinComponent {

    /**
     * Holds the channel that every message operation reads; it is null when no channel has been
     * entered or when the last lookup failed.
     */
    protected val _groupChannel = MutableLiveData<GroupChannel?>()

    /**
     * True while sendBirdPushHandler is registered with SendBirdPushHelper; it keeps
     * registerPushHandler from registering twice and lets unregisterPushHandler skip the SDK call
     * when nothing is registered.
     */
    protected var handlerRegistered = false
    /**
     * Anchor for makeQueryForNewMessages; a caller must set it, and while it is null that query
     * returns an empty list.
     */
    var lastReceivedMessageId: Long? = null
    protected var senDBirdUser: User? = null
    /**
     * Last URL passed to setChannelUrl; it is stored even when the channel lookup then fails.
     */
    protected var channelURL: String? = null
    var listOfUSerMessages: MutableList<BaseMessage> = mutableListOf()

    val sendBirdUser: User?
        get() = senDBirdUser

    val channelUrl: String?
        get() = channelURL

    val mGroupChannel: LiveData<GroupChannel?>
        get() = _groupChannel

    /**
     * Stores the URL before the lookup, so channelUrl shows the new value even if
     * enterGroupChannel fails; that call's PMResult is discarded, and a null URL leaves the
     * current channel untouched.
     */
    suspend fun setChannelUrl(url: String?) {
        channelURL = url

        if (url != null) {
            enterGroupChannel(url)
        }
    }

    /**
     * Clears only the URL, so mGroupChannel keeps the previous channel and message calls still
     * target it; deleteChannel also clears the channel.
     */
    suspend fun clearChannelUrl() {
        setChannelUrl(null)
    }

    suspend fun deleteChannel() {
        setChannelUrl(null)
        // postValue is applied later on the main thread, so mGroupChannel.value can still hold the
        // old channel right after this returns.
        _groupChannel.postValue(null)
    }

    /**
     * Resolved from Koin on first use; supplies the page size for both message queries.
     */
    private val pmConfig by inject<PMRemoteConfig>()

    //----------------------------------MESSAGES-----------------------------------
    suspend fun loadAllMessages(): PMResult<List<BaseMessage>> {
        // Both SDK callbacks return early if the caller's coroutine was cancelled, so neither
        // logging nor resume runs for an abandoned request.
        return suspendCancellableCoroutine { continuation ->
            appLogger.d(LOG_TAG, "createMessageListQueryAndSetup")
            if (mGroupChannel.value != null) {

                val listQuery = mGroupChannel.value!!.createPreviousMessageListQuery()
                // One page per call: if the config returns 30, at most 30 messages come back.
                listQuery.limit = pmConfig.getSendBirdMessageQueryCount()
                // The catch covers only exceptions thrown synchronously by load; SDK errors arrive
                // as e in the callback instead.
                try {
                    listQuery.load(object : PreviousMessageListQuery.MessageListQueryResult {
                        override fun onResult(
                            messages: List<BaseMessage>?,
                            e: SendBirdException?
                        ) {
                            if (continuation.isCancelled) return

                            if (e != null) {
                                appLogger.e(
                                    LOG_TAG,
                                    "SBDM: something went wrong when While retrieving messages list $e"
                                )
                                continuation.resume(PMResult.failure(e))
                            } else {
                                // A null or empty list from the SDK becomes the same empty
                                // success, so callers always get a non-null list.
                                when (messages.isNullOrEmpty()) {
                                    false -> continuation.resume(PMResult(messages))
                                    else -> continuation.resume(PMResult(listOf<BaseMessage>()))
                                }
                            }
                        }
                    })
                } catch (e: Exception) {
                    appLogger.e(LOG_TAG, "Error in chat listQuery.load all: $e")
                    continuation.resume(PMResult.failure(e))
                }

            } else {
                // A missing channel is reported as an empty success, not a failure.
                continuation.resume(PMResult(listOf<BaseMessage>()))
                appLogger.w(LOG_TAG, "SBDM: we should not query messages if channel is null")
            }
        }
    }

    /**
     * Fetches messages that follow lastReceivedMessageId on the current channel; the params are
     * built before the channel and anchor checks.
     */
    suspend fun makeQueryForNewMessages(): PMResult<List<BaseMessage>> {
        return suspendCancellableCoroutine { continuation ->

            val params = createParamsByMessageIdQuery()

            if (mGroupChannel.value != null) {

                // Without an anchor there is nothing to page from, so it resumes with an empty
                // success and returns from the lambda before the SDK call.
                if (lastReceivedMessageId == null) {
                    appLogger.w(
                            LOG_TAG,
                            "SBDM: we should not enter here if lastReceivedMessageId == null"
                    )
                    continuation.resume(PMResult(listOf<BaseMessage>()))
                    return@suspendCancellableCoroutine
                }

                // The non-null assertions rely on the checks above, with no other code running in
                // between on this path.
                try {
                    mGroupChannel.value!!
                            .getMessagesByMessageId(lastReceivedMessageId!!, params,
                                    object : BaseChannel.GetMessagesHandler {
                                        override fun onResult(
                                            messages: List<BaseMessage>?,
                                            e: SendBirdException?
                                        ) {
                                            if (continuation.isCancelled) return

                                            if (e != null) {
                                                appLogger.w(
                                                        LOG_TAG,
                                                        "SBDM: something went wrong when While retrieving messages list $e"
                                                )
                                                continuation.resume(PMResult.failure(e))
                                            } else {
                                                appLogger.d(
                                                        LOG_TAG,
                                                        "SBDM: we got new messages with count  =${messages?.size}"
                                                )
                                                // As in loadAllMessages, null and empty both map to
                                                // an empty list.
                                                when (messages.isNullOrEmpty()) {
                                                    false -> continuation.resume(PMResult(messages))
                                                    else -> continuation.resume(PMResult(listOf<BaseMessage>()))
                                                }
                                            }
                                        }
                                    })
                } catch (e: Exception) {
                    appLogger.e(LOG_TAG, "Error in chat listQuery.load: $e")
                    continuation.resume(PMResult.failure(e))
                }

            } else {
                appLogger.w(LOG_TAG, "SBDM: we should not query messages if channel is null")
                continuation.resume(PMResult(listOf<BaseMessage>()))
            }
        }
    }

    /**
     * Builds params that ask for up to the configured count of messages after the anchor id, not
     * reversed; the count of earlier messages keeps the MessageListParams default.
     */
    private fun createParamsByMessageIdQuery(): MessageListParams {
        val params = MessageListParams()
        params.nextResultSize = pmConfig.getSendBirdMessageQueryCount()
        params.reverse = false
        return params
    }

    open suspend fun markAsReadMessages(): PMResult<Unit> {
        appLogger.v(LOG_TAG, "Calling markAsReadMessages")
        // With no channel there is nothing to mark, so it returns success without calling the SDK.
        return when (mGroupChannel.value == null) {
            true -> PMResult(Unit)
            else -> {
                // A plain suspendCoroutine: the caller waits for the markAsRead callback even if
                // its coroutine is cancelled.
                suspendCoroutine { continuation ->
                    mGroupChannel.value!!.markAsRead(SendBird.MarkAsReadHandler { e ->
                        if (e != null) {
                            // The interrupted-request code is logged only at debug level and not
                            // sent to Crashlytics, but the caller still gets a failure.
                            if (e.code == SEND_BIRD_INTERRUPTED_REQUEST_EXCEPTION) {
                                appLogger.d(
                                        LOG_TAG,
                                        "SBDM: do not reporting as it comes twice"
                                )
                                continuation.resume(PMResult.failure(e))
                            } else {
                                appLogger.w(
                                        LOG_TAG,
                                        "SBDM: markAsReadMessages something went wrong when marking message as read $e"
                                )
                                // Every other markAsRead error is reported to Crashlytics as well
                                // as logged.
                                Firebase.crashlytics.recordException(e)
                                continuation.resume(PMResult.failure(e))
                            }
                        } else {
                            appLogger.d(
                                    LOG_TAG,
                                    "SBDM: markAsReadMessages success"
                            )
                            continuation.resume(PMResult(Unit))
                        }
                    })
                }
            }
        }
    }

    /**
     * Looks up the channel by URL and publishes it; on error it sets the value to null so no stale
     * channel stays active. It uses setValue, which LiveData allows only on the main thread, so
     * the handler has to be called there.
     */
    private suspend fun enterGroupChannel(channelUrl: String): PMResult<Boolean> {
        return suspendCoroutine { result ->
            GroupChannel.getChannel(
                channelUrl,
                GroupChannel.GroupChannelGetHandler { groupChannel, e ->
                    if (e != null) {
                        appLogger.w(
                            LOG_TAG,
                            "SBDM: something went wrong while getting chanel exception = $e"
                        )
                        _groupChannel.value = null
                        result.resume(PMResult.failure(e))
                    } else {
                        _groupChannel.value = groupChannel
                        appLogger.d(
                            LOG_TAG,
                            "SBDM: successfully enter GroupChannel "
                        )
                        result.resume(PMResult(true))
                    }
                })
        }
    }

    /**
     * Safe to call repeatedly: after the first success, later calls only log a warning until
     * unregisterPushHandler clears the flag.
     */
    fun registerPushHandler() {
        if (!handlerRegistered) {
            appLogger.d(LOG_TAG, "SBDM: register sendBird notification handler")
            SendBirdPushHelper.registerPushHandler(sendBirdPushHandler)
            handlerRegistered = true
        } else {
            appLogger.w(
                LOG_TAG,
                "SBDM: already registered when calling registerPushHandler"
            )
        }
    }

    /**
     * Joins the channel passed in, which need not be the current one, and does not update
     * mGroupChannel.
     */
    suspend fun joinGroupChanel(groupChannel: GroupChannel): PMResult<Boolean> {
        return suspendCoroutine { result ->
            groupChannel.join(object : GroupChannel.GroupChannelJoinHandler {
                override fun onResult(e: SendBirdException?) {
                    if (e != null) {
                        appLogger.w(
                            LOG_TAG,
                            "SBDM: something went wrong while entering channel exception = $e"
                        )
                        result.resume(PMResult.failure(e))
                    } else {
                        appLogger.d(
                            LOG_TAG,
                            "SBDM: successfully joined group channel name = ${groupChannel.name}"
                        )
                        result.resume(PMResult(true))
                    }
                }
            })
        }
    }

    /**
     * Resumes with true when the SDK reports completion or the user was already deleted, and with
     * false when nothing was registered or the SDK returned any other error.
     */
    suspend fun unregisterPushHandler() = suspendCoroutine<Boolean> { result ->
        try {
            appLogger.d(LOG_TAG, "SBDM: unregister sendBird notification handler")
            if (handlerRegistered) {
                SendBirdPushHelper.unregisterPushHandler(false, object :
                    SendBirdPushHelper.OnPushRequestCompleteListener {
                    override fun onComplete(isRegisted: Boolean, token: String?) {
                        appLogger.d(
                            LOG_TAG,
                            "SBDM: unregistering push handler Token = $token"
                        )

                        // The flag follows the SDK's reported state instead of being forced to
                        // false.
                        handlerRegistered = isRegisted
                        result.resume(true)
                    }

                    override fun onError(e: SendBirdException) {
                        // The deleted-user code counts as success: the flag is cleared so a later
                        // registerPushHandler registers again, and nothing is logged as an error.
                        if (e.code == DELETED_USER_FROM_PATIENT_ERROR_CODE) {
                            appLogger.i(
                                LOG_TAG,
                                "SBDM: Do not reporting cause this user is already deleted from Patient app"
                            )
                            handlerRegistered = false
                            result.resume(true)
                        } else {
                            appLogger.e(
                                e,
                                LOG_TAG,
                                "SBDM: unregistering push handler failed with error"
                            )
                            // Other errors leave handlerRegistered unchanged, so a later call
                            // attempts the unregistration again.
                            result.resume(false)
                        }
                    }
                })
            } else {
                appLogger.w(
                    LOG_TAG,
                    "SBDM: not registered when calling unregisterPushHandler"
                )
                // Not being registered returns false without calling the SDK.
                result.resume(false)
            }
        } catch (exception: Exception) {
            // Exceptions thrown synchronously inside the block are handed to crashInDebug together
            // with the continuation and false.
            result.crashInDebug(
                    exception,
                    false,
                    message = "Exception exception unregister sendBird push handler."
            )
        }
    }


    /**
     * Calls SendBird.disconnect and invokes the optional handler from the SDK's completion
     * callback.
     */
    private fun disconnect(handler: SendBird.DisconnectHandler?) {
        SendBird.disconnect {
            handler?.onDisconnected()
        }
    }

    companion object {

        const val SEND_BIRD_CANCELLATION_EXCEPTION = 800102

        //Error when marking message as read
        const val SEND_BIRD_INTERRUPTED_REQUEST_EXCEPTION = 800180

        /**
         * Error code that unregisterPushHandler treats as success without reporting.
         */
        const val DELETED_USER_FROM_PATIENT_ERROR_CODE = 400301

    }
}
