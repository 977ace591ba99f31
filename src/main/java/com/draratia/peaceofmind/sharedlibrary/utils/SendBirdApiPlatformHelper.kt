/*
 * Deletes a chat user with an HTTP DELETE and suspends the caller until the request settles,
 * returning true only for a successful response. The request goes to deleteUserUrl with the user
 * id appended and carries the API token header from SendBirdUtils. OkHttp runs the call
 * asynchronously, and its callback resumes the coroutine once: with false on an I/O failure, or
 * with the response's success flag otherwise.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.squareup.okhttp.Callback
import com.squareup.okhttp.HttpUrl
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.Response

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class SendBirdApiPlatformHelper(private val appLogger: AppLogger) {
    companion object {
        private const val DELETE_SEND_BIRD_USER_URL = "https://api-" +
                SendBirdUtils.SEND_BIRD_APP_ID + ".sendbird.com/v3/users/"

        /** Where the delete call goes (the user id is appended); a test points it at a local server. */
        var deleteUserUrl = DELETE_SEND_BIRD_USER_URL
    }

    /**
     * Created on first use and then reused for every later delete call, so all requests share one
     * client and its connection pool.
     */
    private val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

    suspend fun deleteSendBirdUnpairedUser(user_id: String): Boolean = suspendCoroutine { continuation ->
        val builder: HttpUrl.Builder = HttpUrl.parse("$deleteUserUrl$user_id").newBuilder()
        val request: Request = Request.Builder()
            .url(builder.build()).delete()
            .header("Api-Token", SendBirdUtils.SEND_BIRD_API_TOKEN)
            .build()

        try {
            val callback = object: Callback {
                override fun onFailure(request: Request?, e: IOException?) {
                    appLogger.e(e, LOG_TAG,
                        "DSBU: Exception trying to delete sendBird user with id =" + user_id +
                                "  to url " + request?.url())
                    Firebase.crashlytics.log("DSBU:Exception " + e +
                            " trying to delete sendBird user with id =" + user_id + " Url: " + request?.url())
                    continuation.resume(false)
                }

                override fun onResponse(response: Response?) {
                    // A null response counts as a failure, and OkHttp's success flag covers 2xx
                    // status codes. The flag is read before the body is closed.
                    val success = response?.isSuccessful == true
                    try {
                        // Closing the body releases the underlying connection back to the client.
                        response?.body()?.close()
                    } catch (e: IOException) {
                        // The body is not needed; nothing more to release.
                    }
                    if (success) {
                        appLogger.d(LOG_TAG, "DSBU: successfully deleted user with id = " + user_id + " ")
                    } else {
                        appLogger.d(LOG_TAG, "DSBU: could not delete user with id = " + user_id +
                                " status = " + response?.code())
                    }
                    continuation.resume(success)
                }
            }
            // enqueue returns at once, and the coroutine stays suspended until one of the callback
            // methods resumes it.
            okHttpClient.newCall(request).enqueue(callback)
        } catch (e: Exception) {
            appLogger.e(e, LOG_TAG,
                "DSBU: Exception trying to delete sendBird user with id =" + user_id +
                        "  to url " + request.url())
            Firebase.crashlytics.log("DSBU: Exception " + e + " trying to delete sendBird user with id ="
                    + user_id + " Url: " + request.url())
            // Only errors thrown while building the callback or enqueuing the call reach this
            // point; the continuation and the exception are passed to crashInDebug along with
            // false.
            crashInDebug(continuation, e, false, "DSBU: Exception trying to delete sendBird user")
        }
    }
}
