/*
 * Queues a heartbeat message each time the base class asks for one, and also when another user or
 * device requests a refresh. Refresh heartbeats carry the requester's ids as their target. Every
 * 30th accepted heartbeat is logged together with the patient and caregiver pairing details.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageHeartbeat
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG

/**
 * A thin provider that enqueues a Heartbeat whenever
 * 1) Invoked by the provider-base parent class or
 * 2) A refresh is requested by another user/device.
 *
 * @param context - Application context.
 * @param messageScheduler - A valid instance of a [PatientMessageScheduler] object.
 */
class MsgProviderHeartbeat(context: Context,
                           messageScheduler: PatientMessageScheduler,
                           private val appLogger: AppLogger,
                           private val repPairingInfo: RepPairingInfo)
                           : MsgProviderBase(context, messageScheduler) {

    // How often we should write out the debug log entry.
    private val EACH_N_MESSAGE_TO_LOG = 30L

    override fun getProviderType(): MessageProviderType = MessageProviderType.HeartbeatMessageProvider

    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel = SubscriptionLevel.membership_free

    override fun getProviderName(): String = "Heartbeat message provider"

    override fun providesMessageType(messageType: MessageType): Boolean {
        return messageType == MessageType.HeartbeatMessage
    }

    override fun onPrepareToSendMessage() {
        // Scheduled heartbeats use the default empty target ids.
        sendHeartbeatMessage();
    }

    override fun sentPushNotificationForMessageType(message: DataMessageBase) {}

    override fun cleanProviderData() {}

    override fun serviceStarted() {}

    override fun serviceStopped() {}

    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
        // The requester's Firebase and device ids are passed on as the new message's targets.
        sendHeartbeatMessage(fromFirebaseId, fromDeviceId)
    }

    // Generate a heartbeat message and enqueue it for transmission.
    private fun sendHeartbeatMessage(toFirebaseId: String = "", toDeviceId: String = "") {
        val messageBase = DataMessageHeartbeat()

        messageBase.toFirebaseIdTarget = toFirebaseId
        // One entry is appended on every call, even when it is the empty default.
        messageBase.toDeviceIdsTarget.add(toDeviceId)

        if (super.attemptAddMessageToQueue(messageBase)) {
            // Only heartbeats the queue accepted are considered, and of those only serial numbers
            // leaving remainder 1 modulo 30, such as 1, 31 and 61, are logged.
            if (messageBase.mSerialNumber % EACH_N_MESSAGE_TO_LOG == 1L) {
                // Each pairing is rendered as guid:caregiver email, all inside square brackets and
                // separated by commas.
                val caregiverPairings = repPairingInfo.allPairingRecordList.joinToString(prefix = "[", postfix = "]"){
                        "${it.pairing_guid}:${it.caregiver_email}"
                }

                // The patient email is read from the first pairing record in the list.
                appLogger.d(LOG_TAG, "Bugfender: Heartbeat message #${messageBase.mSerialNumber} added to the queue from user " +
                        "${repPairingInfo.allPairingRecordList.first().patient_email} to users ${caregiverPairings}" )
            }
        }
    }
}
