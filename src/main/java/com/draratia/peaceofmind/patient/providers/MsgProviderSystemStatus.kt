/*
 * Reports whether the monitoring service is running, together with permission, Google Fit,
 * location, Bluetooth and battery-optimization status, as DataMessageSystemStatus messages.
 * sendSystemStatusMessage is the single path that builds a message. It is driven by each scheduler
 * call, by two LiveData observers registered in serviceStarted and removed in serviceStopped, by
 * the service stopping and by refresh requests. lastSystemStatusMessage holds the last queued
 * message, so an unchanged status is not queued again unless forced. reduceMessages collapses
 * repeated neighbours in a pending list.
 */
package com.draratia.peaceofmind.patient.providers

import android.content.Context

import androidx.lifecycle.Observer

import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.coreservice.ServiceSensors
import com.draratia.peaceofmind.patient.repositories.RepositorySystemStatus
import com.draratia.peaceofmind.patient.util.PermissionHelper
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageSystemStatus
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.PermissionStatus
import com.draratia.peaceofmind.sharedlibrary.messages.Urgency
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.isGoogleFitInstalled

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MsgProviderSystemStatus(
    context: Context,
    messageScheduler: PatientMessageScheduler,
    private val appLogger: AppLogger,
    private val permissionHelper: PermissionHelper
) : MsgProviderBase(context, messageScheduler), KoinComponent {
    private val patientMessageScheduler: PatientMessageScheduler by inject()
    private val repSystemStatus: RepositorySystemStatus by inject()

    /**
     * This is null until the first message is queued and again after cleanProviderData. While it
     * is null, the next status never equals it and so is always passed to the queue.
     */
    private var lastSystemStatusMessage: DataMessageSystemStatus? = null

    override fun providesMessageType(messageType: MessageType): Boolean {
        return messageType == MessageType.SystemStatusMessage
    }

    override fun onPrepareToSendMessage() {
        //This will check for permissions and let us know if the Service is running
        sendSystemStatusMessage(ServiceSensors.isRunning.get())
    }

    override fun cleanProviderData() {
        lastSystemStatusMessage = null
    }

    /**
     * The repository is started before anything observes it. With observeForever, LiveData
     * delivers any value it already holds right away, so registering an observer can itself queue
     * a status.
     */
    override fun serviceStarted() {
        repSystemStatus.serviceStarted()

        repSystemStatus.bluetoothIsOn.observeForever(
            bluetoothStateObserver
        )

        repSystemStatus.batteryOptimizationDisabled.observeForever(
            batteryOptimizationDisabledObserver
        )
    }

    override fun serviceStopped() {
        repSystemStatus.serviceStopped()

        // The observers are removed before the final message, so no Bluetooth or battery change
        // can queue a status after the stop report.
        repSystemStatus.bluetoothIsOn.removeObserver(
            bluetoothStateObserver
        )

        repSystemStatus.batteryOptimizationDisabled.removeObserver(
            batteryOptimizationDisabledObserver
        )

        //This will remove service from status, and add status to queue
        sendSystemStatusMessage(false, true, true)
    }

    /**
     * The negated Bluetooth state is passed as the urgent argument, so turning Bluetooth off queues the
     * status with SendNow and turning it on does not.
     */
    private val bluetoothStateObserver = Observer<Boolean> { bluetoothIsOn ->
        var serviceRunning = ServiceSensors.isRunning.get()
        sendSystemStatusMessage(serviceRunning, !bluetoothIsOn)
    }

    /**
     * Follows the same pattern as the Bluetooth observer: when battery optimization becomes
     * enabled (false here), the status is sent urgently.
     */
    private val batteryOptimizationDisabledObserver = Observer<Boolean> { batteryOptimizationDisabled ->
        sendSystemStatusMessage(ServiceSensors.isRunning.get(), !batteryOptimizationDisabled)
    }

    /**
     * Reports the service as running regardless of ServiceSensors.isRunning. The message is urgent
     * and is forced past the duplicate check.
     */
    override fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String) {
        //force a update refresh always
        sendSystemStatusMessage(true, true, true)
    }

    override fun getProviderType(): MessageProviderType {
        return MessageProviderType.SystemStatusMessageProvider
    }

    override fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel {
        return SubscriptionLevel.membership_free
    }

    /**
     * urgent marks the message as SendNow, and forceSend queues it even when it equals the last
     * queued message.
     */
    private fun sendSystemStatusMessage(
        isRunning: Boolean,
        urgent: Boolean = false,
        forceSend: Boolean = false
    ) {

        var googleFitStatus = if (permissionHelper.doesAppHaveGoogleFitPermission())
            PermissionStatus.Allowed
        else
            PermissionStatus.Denied

        // there was no specific permission before Android Q, so if the permission exists as part of the manifest then we assume the user has it
        var activityRecognitionStatus =
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                if (permissionHelper.doesAppHaveActivityRecognitionPermission())
                    PermissionStatus.Allowed
                else
                    PermissionStatus.Denied
            } else
            //  device is pre API 29, so we'll assume they have the permission and the manifest says we need it
                PermissionStatus.Allowed


        var fineLocationStatus = if (permissionHelper.doesAppHaveFineLocationPermission())
            PermissionStatus.Allowed
        else
            PermissionStatus.Denied

        var isGoogleFitInstalled = isGoogleFitInstalled(context)

        var isLocationEnabled = permissionHelper.isLocationEnabled()

        // Both LiveData values must be set before any status is built, because !! throws a
        // NullPointerException on null. This includes calls from onPrepareToSendMessage.
        val bluetoothOn = repSystemStatus.bluetoothIsOn.value!!

        val batteryOptimizationDisabled = repSystemStatus.batteryOptimizationDisabled.value!!

        // background location is always reported as denied
        val backgroundLocationStatus = PermissionStatus.Denied

        val message = DataMessageSystemStatus(
            isRunning,
            isGoogleFitInstalled,
            isLocationEnabled,
            bluetoothOn,
            batteryOptimizationDisabled,
            googleFitStatus,
            fineLocationStatus,
            backgroundLocationStatus,
            activityRecognitionStatus
        )

        // Urgency is set before the duplicate check. Whether an urgent copy of an unchanged status
        // counts as different therefore depends on how DataMessageSystemStatus defines equality.
        if (urgent) {
            message.urgency = Urgency.SendNow
        }

        appLogger.d(LOG_TAG, "System status message is $message")

        // lastSystemStatusMessage is updated only when a message is passed on to the queue.
        if (message != lastSystemStatusMessage || forceSend) {
            super.attemptAddMessageToQueue(message)
            lastSystemStatusMessage = message
        }
    }

    /**
     * Keeps a message unless it equals the one right after it, so each run of equal neighbours
     * shrinks to its last entry. For example, [A, A, B, A] becomes [A, B, A], and an empty list
     * stays empty. Every element after the first must be a DataMessageSystemStatus, or the cast
     * throws.
     */
    override fun <T : DataMessageBase> reduceMessages(messagesList: List<T>): List<T> {
        var filteredList = mutableListOf<T>()

        for ((index, currentMessage) in messagesList.withIndex()) {
            //if not last message then check only remove if same as next message
            val nextMessage = if (index < (messagesList.size - 1)) {
                messagesList[index + 1] as DataMessageSystemStatus
            } else {
                null
            }

            if (currentMessage != nextMessage) {
                filteredList.add(currentMessage)
            }
        }
        return filteredList
    }

    override fun sentPushNotificationForMessageType(message: DataMessageBase) {

    }

    override fun getProviderName(): String {
        return "System Status message provider"
    }
}
