package com.draratia.peaceofmind.patient.providers

import android.content.Context
import androidx.lifecycle.Observer
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.repositories.RepSubscriptionCollectionPatient
import com.draratia.peaceofmind.patient.repositories.RepSubscriptionInfoPatient
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.Urgency
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class MsgProviderBase(
    protected val context: Context,
    protected val messageScheduler: PatientMessageScheduler
) :
    KoinComponent {
    private val repSubscriptionInfoPatient: RepSubscriptionCollectionPatient by inject()
    private val appLogger: AppLogger by inject()
    private val subscriptionInfoPatient: RepSubscriptionCollectionPatient by inject()
    private val pmRemoteConfig: PMRemoteConfig by inject()
    private val pairingInfo: RepPairingInfo by inject()

    // The message provider's type
    val messageProviderType: MessageProviderType by lazy {
        // Resolved from the concrete runtime class on first access, not during construction.
        MessageProviderType._getMessageProviderTypeByClass(this::class)
    }

    /**
     * Subclasses may override this to drop or merge messages. The default keeps the list as is.
     */
    open fun <T : DataMessageBase> reduceMessages(messagesList: List<T>): List<T> {
        return messagesList // Returned unchanged by default.
    }

    // Called by the message scheduler before the messages is about to be sent out, gives provider a chance to add more messages if needed
    abstract fun onPrepareToSendMessage()

    // Called after the message has been added to the send queue
    abstract fun sentPushNotificationForMessageType(
        message: DataMessageBase
    )

    // Subscription level the provider last saw
    protected var curProviderSubscriptionLevel = SubscriptionLevel.membership_free

    /**
     * This runs in the base constructor, before any subclass property initializers. The scheduler
     * receives this instance before the subclass is fully built.
     */
    init {
        messageScheduler.registerProvider(this)
    }

    // The message provider's type
    abstract fun getProviderType(): MessageProviderType

    // Name of the provider, used in logs
    abstract fun getProviderName(): String
    val providerName: String @JvmName("providerNameValue") get() = getProviderName()

    // What is the minimum subscription level required for this message provider
    abstract fun getProviderRequiredSubscriptionLevel(): SubscriptionLevel
    val providerRequiredSubscriptionLevel: SubscriptionLevel @JvmName("providerRequiredSubscriptionLevelValue") get() = getProviderRequiredSubscriptionLevel()

    // True while the provider is started
    var providerStarted: Boolean = false
        private set

    // Called when the message provider needs to get started
    protected abstract fun serviceStarted()

    // Called when the message provider needs to get stop
    protected abstract fun serviceStopped()


    // Starts observing the subscription level and pairing, and starts the provider if the subscription level allows it
    fun serviceShouldStart() {
        // Registering the same observer again with observeForever is ignored by LiveData. If the
        // LiveData already holds a value, the observer gets it right away.
        observeCurrentSubscriptionLevel()
        observePairingStateChanges()

        // The provider is enabled when the required level is at or below the highest subscription
        // level held. This relies on SubscriptionLevel ordering.
        if (providerRequiredSubscriptionLevel <= repSubscriptionInfoPatient.maxSubscriptionLevelOrDefault) {
            // The provider is enabled and clearly we need to start.
            if (!providerStarted) {
                appLogger.d(LOG_TAG, "Start service")
                // The flag is set before serviceStarted, so a call back into serviceShouldStart
                // from there is a no-op.
                providerStarted = true
                serviceStarted()
            }
        } else {
            appLogger.i(
                LOG_TAG,
                "MsgProviderBase: Service stays disabled, as the required subscription level is $providerRequiredSubscriptionLevel while we have ${repSubscriptionInfoPatient.maxSubscriptionLevelOrDefault}"
            )
        }
    }

    // Called when the message provider needs to stop
    fun serviceShouldStop() {
        // The observers are removed even when the provider never started, because
        // serviceShouldStart registers them regardless of the level.
        unObserveCurrentSubscriptionLevel()
        unObservePairingStateChanges()

        if (providerStarted) {
            appLogger.d(LOG_TAG, "Stop service")
            // The flag is cleared before serviceStopped, so a reentrant stop does nothing.
            providerStarted = false
            serviceStopped()
        }
    }

    fun providerSatisfiesSubscriptionLevel() =
        providerRequiredSubscriptionLevel <= repSubscriptionInfoPatient.maxSubscriptionLevelOrDefault

    // Let's react when our provider subscription level is changed
    // In this case, the provider should either start or stop

    private fun observeCurrentSubscriptionLevel() {
        subscriptionInfoPatient.caregiverSubscriptionsLiveData.observeForever(subscriptionObserver)
    }

    private fun unObserveCurrentSubscriptionLevel() {
        subscriptionInfoPatient.caregiverSubscriptionsLiveData.removeObserver(
            subscriptionObserver
        )
    }

    private val subscriptionObserver = object : Observer<List<RepSubscriptionInfoPatient>> {
        override fun onChanged(allCaregiverSubscriptions: List<RepSubscriptionInfoPatient>) {
            // The value of our current subscription level could have changed
            // If it did - we need to start/stop the provider as appropriate
            val newCurrentlySupportedSubscriptionLevel =
                repSubscriptionInfoPatient.maxSubscriptionLevelOrDefault

            // curProviderSubscriptionLevel starts at membership_free, not at the real level. So
            // the first callback after observing starts compares against free and may restart the
            // provider.
            if (curProviderSubscriptionLevel != newCurrentlySupportedSubscriptionLevel) {
                appLogger.i(
                    LOG_TAG,
                    "MsgProviderBase: Subscription level for $providerName changed from $curProviderSubscriptionLevel to $newCurrentlySupportedSubscriptionLevel, restart the provider"
                )

                val providerCurEnabled = providerRequiredSubscriptionLevel <= curProviderSubscriptionLevel
                val providerNewEnabled = providerRequiredSubscriptionLevel <= newCurrentlySupportedSubscriptionLevel

                if (providerCurEnabled != providerNewEnabled) {
                    // The provider becomes changing from disabled->enabled or from enabled->disabled state
                    appLogger.d(
                        LOG_TAG,
                        "MsgProviderBase: Provider $providerName switching from enabled: $providerCurEnabled  to $providerNewEnabled"
                    )
                    // Restart the provider
                    serviceShouldStop()
                    serviceShouldStart()
                } else {
                    // The subscription level changed, but the enabled state did not
                    appLogger.d(
                        LOG_TAG,
                        "MsgProviderBase: Subscription level for provider $providerName changed from $curProviderSubscriptionLevel to $newCurrentlySupportedSubscriptionLevel, but the provider $this stays started: ${providerRequiredSubscriptionLevel < newCurrentlySupportedSubscriptionLevel}"
                    )
                }
                // This is updated only after the restart. Code running during the restart still
                // sees the previous level.
                curProviderSubscriptionLevel = newCurrentlySupportedSubscriptionLevel
            } else {
                appLogger.d(
                    LOG_TAG,
                    "MsgProviderBase: Subscription level for provider $providerName did not change ($curProviderSubscriptionLevel), no need to restart the provider"
                )
            }
        }
    }

    // Handle pairing changes - clean up the state when you are unpaired from everyone, but process all other changes silently
    private fun observePairingStateChanges() {
        // If the pairing list is already empty at registration, cleanup runs immediately.
        pairingInfo.allPairingRecordLiveData.observeForever(pairingObserver)
    }

    private fun unObservePairingStateChanges() {
        pairingInfo.allPairingRecordLiveData.removeObserver(pairingObserver)
    }

    private val pairingObserver = Observer<List<PairingBase.PairingRecord>> { allPairings ->
        if (allPairings.isEmpty()) {
            appLogger.d(LOG_TAG, "No pairing, cleanup all messageProviders data")
            cleanProviderData()
        }
    }

    // Called when no pairing is left - here is the chance to clean up all cached state
    abstract fun cleanProviderData()

    // Each messageProvider is in charge of providing some given data type
    abstract fun providesMessageType(messageType: MessageType): Boolean

    // The refresh is requested by other client, let the provider to do the refresh, and then send all the data back to the client
    abstract fun onRefreshRequested(fromFirebaseId: String, fromDeviceId: String)

    /**
     * A SendNow message skips both the subscription check and flood protection unless its type
     * forces flood protection. Returns true only when the message was queued.
     */
    fun attemptAddMessageToQueue(message: DataMessageBase): Boolean {
        // Urgent messages skip the local checks unless their type forces flood protection
        if ((message.urgency == Urgency.SendNow &&
                    !message.messageType._getForceFloodProtection()) ||
            !willMessageBeRejected(message.messageType)) {
            appLogger.v(
                LOG_TAG,
                "MsgProviderBase: Message passed to the scheduler with message type = ${message.messageType}"
            )
            messageScheduler.addMessageToSendQueue(message)
            // The notification hook runs only after the message has been queued.
            sentPushNotificationForMessageType(message)
            return true
        }
        return false
    }

    // Returns true if the message is rejected locally because of the subscription level or flood protection
    protected fun willMessageBeRejected(messageType: MessageType): Boolean {
        // The check reads the repository's current level. curProviderSubscriptionLevel in the log
        // is the last level the observer handled and can lag behind it.
        if (!providerSatisfiesSubscriptionLevel()) {
            appLogger.d(
                LOG_TAG,
                "MsgProviderBase: We did not send message because this message needs subscription level = $providerRequiredSubscriptionLevel, while current subscription level = $curProviderSubscriptionLevel"
            )
            return true
        } // Check if the message is going to be rejected because of the flood protection
        else if (tooEarlyToSendMessage(messageType)) {
            appLogger.v(
                LOG_TAG,
                "MsgProviderBase: We did not send message  $messageType because this message flood protection"
            )
            return true
        }

        return false
    }

    private fun tooEarlyToSendMessage(messageType: MessageType): Boolean {
        val protectionMinutes = messageType._getFloodProtectionMinutes()
        // A type with no flood protection minutes is never throttled.
        if (protectionMinutes == null) {
            return false
        }

        val minutesSinceLast =
            messageScheduler.getMinutesSinceLastMessage(
                messageType
            ) // Minutes since last message with same type

        // The comparison is strict. With 30 protection minutes, a message 12 minutes after the
        // last one of its type is rejected, while one at exactly 30 minutes passes.
        if (minutesSinceLast < protectionMinutes) {
            appLogger.v(
                LOG_TAG,
                "MsgProviderBase: Message $messageType was rejected because flood protection, minutesSinceLast=$minutesSinceLast, protectionMinutes=$protectionMinutes"
            )
            return true
        }

        return false
    }
}
