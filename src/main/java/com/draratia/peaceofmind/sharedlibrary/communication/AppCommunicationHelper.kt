/*
 * Wraps Firebase for the app's outgoing messages: it splits semicolon-separated device lists from
 * PMRemoteConfig, calls the sendEmail, sendGenericEmail and sendPatientPairingInvitationSMS
 * callable functions, and builds dynamic links around an ID query parameter. Each send method
 * suspends on the IO dispatcher until one of its listener classes resumes the continuation with
 * the call's success flag. The listeners get this helper so they can log through appLogger.
 */
package com.draratia.peaceofmind.sharedlibrary.communication

import android.net.Uri
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import com.google.firebase.dynamiclinks.ktx.dynamicLink
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.functions.ktx.functions
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlin.coroutines.suspendCoroutine

class AppCommunicationHelper(
    internal val appLogger: AppLogger,
    private val pmRemoteConfig: PMRemoteConfig
) {

    /**
     * Splitting on ';' turns "a;b" into [a, b]. An empty setting yields one empty string, not an
     * empty list, and a trailing ';' adds an empty last entry.
     */
    fun getOptimizationsBlackList(): List<String> =
        pmRemoteConfig.getOptimizationBlackList().split(";")

    fun getBatteryOptimizationExcludedList(): List<String> {
        // The setting is read and split once for this debug log and again for the return value.
        appLogger.d(
            LOG_TAG,
            "value = ${pmRemoteConfig.getBatteryOptimizationExcludedList().split(";")}"
        )
        return pmRemoteConfig.getBatteryOptimizationExcludedList().split(";")
    }

    fun getBatteryOptimizationRefusePhones(): List<String> =
        pmRemoteConfig.getBatteryOptimizationRefusePhones().split(";")

    /**
     * NonCancellable keeps the wait alive if the caller is cancelled, so a call that has started
     * is not abandoned.
     */
    suspend fun sendEmail(
        messageBody: String,
        info: HashMap<String, String>
    ): Boolean =
        withContext(Dispatchers.IO + NonCancellable) {
            suspendCoroutine<Boolean> { continuation ->
                val data = HashMap<String, Any>(info).apply { put("message", messageBody) }
                // continueWith runs the success listener on every completion, so a failed call
                // also resumes there with false. The failure listener sits on the task that
                // continueWith returns, so it runs only if the success listener throws.
                Firebase.functions
                    .getHttpsCallable("sendEmail")
                    .call(data)
                    .continueWith(SendEmailSuccessListener(this@AppCommunicationHelper, this, info, continuation))
                    .addOnFailureListener(SendEmailFailureListener(continuation, this@AppCommunicationHelper, this))
            }
        }

    suspend fun sendGenericEmail(
        recipientEmail: String,
        subject: String,
        emailBodyHtml: String
    ): Boolean {
        appLogger.d(
            LOG_TAG,
            "sendGenericEmail called with recipient:$recipientEmail, subject:$subject"
        )
        return withContext(Dispatchers.IO + NonCancellable) {
            suspendCoroutine<Boolean> { continuation ->
                val data = hashMapOf(
                    "recipient" to recipientEmail,
                    "subject" to subject,
                    "html" to emailBodyHtml
                )
                // Uses the same listener wiring as sendEmail, with the generic email listeners.
                Firebase.functions
                    .getHttpsCallable("sendGenericEmail")
                    .call(data)
                    .continueWith(
                        GenericEmailSuccessListener(this@AppCommunicationHelper, this, recipientEmail, subject, continuation)
                    )
                    .addOnFailureListener(GenericEmailFailureListener(continuation, this@AppCommunicationHelper, this))
            }
        }
    }

    suspend fun sendGenericSMS(phoneNumber: String, message: String): Boolean =
        withContext(Dispatchers.IO + NonCancellable) {
            suspendCoroutine<Boolean> { continuation ->
                val data = hashMapOf(
                    "phoneNumber" to phoneNumber,
                    "message" to message
                )
                // The SMS is sent through the sendPatientPairingInvitationSMS callable, and a
                // failed call resolves to false, as with email.
                Firebase.functions
                    .getHttpsCallable("sendPatientPairingInvitationSMS")
                    .call(data)
                    .continueWith(GenericSmsSuccessListener(this@AppCommunicationHelper, this, phoneNumber, continuation))
                    .addOnFailureListener(GenericSmsFailureListener(continuation, this@AppCommunicationHelper, this))
            }
        }

    fun generateDeepLinkForCaregiver(guid: String): String {
        val builder = Uri.Builder()
        // appendQueryParameter percent-encodes the ID, so a guid of "a b" appears as guid=a%20b.
        val link = builder.scheme("https").authority("links.example").appendQueryParameter("guid", guid).build().toString()

        // The settings come from caregiverDeepLinkBuilder. The link is built synchronously and
        // returned as its uri string.
        val dynamicLink = Firebase.dynamicLinks.dynamicLink {
            this.caregiverDeepLinkBuilder(link)
        }
        val dynamicLinkUri = dynamicLink.uri

        return dynamicLinkUri.toString()
    }

    fun generateDeepLinkForPatient(documentID: String): String {
        val builder = Uri.Builder()
        // The ID goes under documentid, and the settings come from patientDeepLinkBuilder.
        val link = builder.scheme("https").authority("links.example").appendQueryParameter("documentid", documentID).build().toString()

        val dynamicLink = Firebase.dynamicLinks.dynamicLink {
            this.patientDeepLinkBuilder(link)
        }
        val dynamicLinkUri = dynamicLink.uri

        return dynamicLinkUri.toString()
    }

    fun generateDeepLinkForIosCaregiver(documentID: String): String {
        val builder = Uri.Builder()
        // The document ID goes under guid, the caregiver link's parameter, and the settings come
        // from iosCaregiverDeepLinkBuilder.
        val link = builder.scheme("https").authority("links.example").appendQueryParameter("guid", documentID).build().toString()

        val dynamicLink = Firebase.dynamicLinks.dynamicLink {
            this.iosCaregiverDeepLinkBuilder(link)
        }
        val dynamicLinkUri = dynamicLink.uri

        return dynamicLinkUri.toString()
    }
}
