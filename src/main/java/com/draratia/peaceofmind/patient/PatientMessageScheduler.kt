package com.draratia.peaceofmind.patient

import android.util.ArrayMap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.draratia.peaceofmind.patient.backend.BackendHelper
import com.draratia.peaceofmind.patient.providers.MessageProviderType
import com.draratia.peaceofmind.patient.providers.MsgProviderBase
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages.Strategy
import com.draratia.peaceofmind.sharedlibrary.messages.Urgency
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.AppReadWriteLock
import com.draratia.peaceofmind.sharedlibrary.utils.AppTimer
import com.draratia.peaceofmind.sharedlibrary.utils.PMRemoteConfig
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.handleExceptions
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.temporal.ChronoUnit

class PatientMessageScheduler (
    private val appLogger: AppLogger,
    private val backendHelper: BackendHelper,
    private val pmConfig: PMRemoteConfig,
    private val readWriteLock: AppReadWriteLock,
    private val countReadWriteLock: AppReadWriteLock,
    private val appPreferences: AppPreferences
        ){

    private var messagesPrinterTimer: AppTimer? = null
    private var schedulerTimer: AppTimer? = null
    private var delayTimer: AppTimer? = null
    val filteredProviders: MutableList<MsgProviderBase> = mutableListOf()
    val allProviders: MutableList<MsgProviderBase> = mutableListOf()
    private val messageQueue = mutableListOf<DataMessageBase>()
    private val sentMessageTimes: ArrayMap<MessageType, LocalDateTime> = ArrayMap()
    private val sentMessagesCountsMap: ArrayMap<MessageType,Int> = ArrayMap()
    val providerDisabledMap = HashMap<MessageProviderType,Boolean>()
    var sentMessages: LiveData<MutableList<DataMessageBase>> = MutableLiveData(mutableListOf<DataMessageBase>())

    /**
     * This is the callback to receive events from the timer which are used to service the internal event queue
     */
    private val messageSchedulerTimerCallback:()->Unit = {
        appLogger.d(LOG_TAG ,"ScheduleCheck: timer callback will be sending the messages after a short delay")
        sendMessagesAfterTimeout(pmConfig.getWaitForMessagesToBeGeneratedBeforeSentSeconds() * 1000L)
    }
    private var isSendingNow = AtomicBoolean(false)

    /**
     * This is the function that the provider calls to queue the message for sending
     * Messages that must be delivered immediately are sent right away
     */
    internal fun addMessageToSendQueue(message: DataMessageBase) {
        addMessageToQueue(message)
        appLogger.v(LOG_TAG, "Message of type ${message.messageType} added to queue making the size of queue ${messageQueue.size}")
        // an urgent message flushes the whole queue now
        if (message.sendImmediately()) {
            // The read lock here only guards reading the size for the log.
            readWriteLock.enterRead {
                appLogger.d(LOG_TAG ,"RWLOCK: Batch: sendMessagesNow: Sending ${messageQueue.size} messages now as there is a deliver now message")
            }
            sendMessagesNow()
        }
    }

    private fun sendMessagesAfterTimeout(millis: Long, notifyProvidersOfSendingMessages: Boolean = true) {
        handleExceptions("Exception processing sendMessagesAfterTimeout") {
            appLogger.d(LOG_TAG, "ScheduleCheck: sendMessagesAfterTimeout with $millis")
            if (notifyProvidersOfSendingMessages) {
                notifyProvidersOfSending()
            }
            // The pending timer is paused and replaced, so a burst of calls sends once, after the
            // delay given by the latest call.
            delayTimer?.pause()
            delayTimer = AppTimer(millis, false) {
                sendMessagesNow()
                // After the timer fires, we clear it again
                delayTimer = null
            }
        }
    }

    fun serviceStarted() {
        handleExceptions(
            "Crash when processing serviceStarted", postCallback = {
                setTimer()
            }) {
            appLogger.i(LOG_TAG, "Service started")
            // Once the service has started, notify all our providers so they can start themselves also
            for (provider in filteredProviders) {
                appLogger.v(LOG_TAG, "Provider in Msg: calling serviceStated on provider $provider")
                provider.serviceShouldStart()
            }
        }
    }

    fun serviceStopped() {
        handleExceptions {
            appLogger.i(LOG_TAG, "Service stopped")
            delayTimer?.stop()
            delayTimer = null
            schedulerTimer?.stop()
            schedulerTimer = null
            messagesPrinterTimer?.stop()
            messagesPrinterTimer = null
            // Once the service has stopped, notify all our providers so they can stop themselves also
            for (provider in filteredProviders) {
                provider.serviceShouldStop()
            }
        }
        // We also want to flush any messages in the queue now
        appLogger.d(LOG_TAG ,"Batch: sendMessagesNow: service stopped")
        // This sits outside the handleExceptions block, so the queue is flushed after timers and
        // providers have been stopped.
        sendMessagesNow()
    }

    fun registerProvider(provider: MsgProviderBase) {
        allProviders.add(provider)
        // With the debug setting on, a provider whose checked state is true is kept out of
        // filteredProviders. Every provider still goes into allProviders.
        if (appPreferences.isDebugSettingOn()) {
            if (!appPreferences.loadCheckedState(provider.messageProviderType)) {
                appLogger.d(LOG_TAG, "Provider $provider is registered")
                filteredProviders.add(provider)
            } else {
                appLogger.d(LOG_TAG, "provider $provider is disabled, do not registering it!!")
            }
        } else {
            appLogger.d(LOG_TAG, "Provider $provider is registered")
            filteredProviders.add(provider)
        }
    }

    /**
     * Applies the on/off choices in providerDisabledMap to the registered providers: a provider
     * switched off stops and leaves filteredProviders, one switched on joins them again and starts
     * if the service is running.
     */
    fun applyProviderDisabledMap() {
        for (provider in allProviders) {
            val disabled = providerDisabledMap[provider.messageProviderType] ?: continue
            if (disabled && filteredProviders.remove(provider)) {
                provider.serviceShouldStop()
            } else if (!disabled && provider !in filteredProviders) {
                filteredProviders.add(provider)
                if (schedulerTimer != null) provider.serviceShouldStart()
            }
        }
    }

    fun refreshRequested(fromFirebaseId: String, fromDeviceId: String) {
        appLogger.i(LOG_TAG, "Force send messages requested by the client")
        for (provider in filteredProviders) {
            if (provider.providerStarted) {
                provider.onRefreshRequested(fromFirebaseId, fromDeviceId)
            }
        }
        readWriteLock.enterWrite {
            appLogger.v(LOG_TAG, "RWLOCK: enterWrite to raise the urgency")
            // Only the newest queued message is raised to SendNow. An empty queue is left
            // unchanged.
            messageQueue.lastOrNull()?.urgency = Urgency.SendNow
        }
        // False because providers were just told through onRefreshRequested, so they are not also
        // asked to prepare.
        sendMessagesAfterTimeout((pmConfig.getMessageRefreshWaitIntervalSec() * 1000L), false )
    }

    /**
     * Send a push notification to the client through firebase if appropriate
     */
    fun sendAppropriatePushNotification(
        title: String,
        body: String,
        messageType: MessageType,
        icon: String,
        messageId: String,
        onlyShowLast: Boolean = true,
        urgent: Boolean = false
    ) {
        appLogger.d(LOG_TAG ,"PNTC: sending push notification for messageType =  $messageType")
        backendHelper.sendPushNotificationIfAppropriate(
            title,
            body,
            messageType,
            icon,
            messageId,
            onlyShowLast,
            urgent
        )
    }

    private fun addMessageToQueue(message: DataMessageBase) {
        // With LastOnly, only the newest message of a type stays queued, because the older ones
        // are removed before it is added.
        if (message.messageType._getStrategy() == Strategy.LastOnly) {
            removeMessagesOfType(message.messageType)
        }
        readWriteLock.enterWrite {
            appLogger.v(LOG_TAG, "RWLOCK: enterWrite adding message to the queue")
            messageQueue.add(message)
        }
        val queueSize = readWriteLock.enterRead() {
            appLogger.v(LOG_TAG, "RWLOCK: to read message queue size, got ${messageQueue.size}")
            messageQueue.size
        }

        // check if there are too many messages piled up in the queue and remove some of them
        if ((queueSize ?: 0) > pmConfig.getMaxMessagesInPatientSendQueue()) {
            // Deletes about a tenth of the cap, at least 5 but always leaving one. A cap of 200
            // gives 20, a cap of 30 gives 5, and a cap of 4 gives 3. At the time of the size check
            // the queue holds more than maxDeletes messages, so removeFirst has something to
            // remove.
            val maxDeletes = (pmConfig.getMaxMessagesInPatientSendQueue() * 0.1).roundToInt().coerceAtLeast(5).coerceAtMost(pmConfig.getMaxMessagesInPatientSendQueue()-1)
            readWriteLock.enterWrite {
                appLogger.v(LOG_TAG, "RWLOCK: enterWrite to remove old messages")
                repeat(maxDeletes) {
                    messageQueue.removeFirst()
                }
            }
            appLogger.i(
                LOG_TAG,
                "Batch: We have more than ${pmConfig.getMaxMessagesInPatientSendQueue()} in the queue, removing $maxDeletes messages"
            )
        }
    }

    private fun processCustomReduction(
        messageType: MessageType,
        oldMessages: List<DataMessageBase>
    ): List<DataMessageBase> {
        // collect the messages of this type for processing by reduceMessages()
        val oldFilteredMessages = readWriteLock.enterRead {
            getMessagesOfType(oldMessages, messageType)
        }!!

        // Every provider that declares this type reduces the same input, and their results are
        // concatenated. distinctBy then keeps the first message for each messageId. If no filtered
        // provider declares the type, its messages are dropped.
        val newFilteredMessages = mutableListOf<DataMessageBase>()
        // now call the appropriate reduceMessages on the provider
        for (provider in getProvidersForMessage(messageType)) {
            newFilteredMessages.addAll(provider.reduceMessages(oldFilteredMessages))
        }
        // let's remove any duplicates now
        val finalFilteredMessages = newFilteredMessages.distinctBy { it.messageId }

        val preReduceCount = oldFilteredMessages.size
        val postReduceCount = finalFilteredMessages.size
        appLogger.d(
            LOG_TAG,
            "Batch: Reduced the number of messages type:$messageType from $preReduceCount to $postReduceCount"
        )
        return finalFilteredMessages.toMutableList()
    }

    private fun getProvidersForMessage(messageType: MessageType): List<MsgProviderBase> {
        // if more than one provider provides the same msg type, we return all
        return filteredProviders.filter { it.providesMessageType(messageType) }
    }
    private fun removeMessagesOfType(messageType: MessageType) {
        readWriteLock.enterWrite {
            appLogger.v(LOG_TAG, "RWLOCK: enterWrite to clear all old messages")
            messageQueue.removeAll { it.messageType == messageType }
        }
    }

    /**
     * Reduces the queued messages and sends the rest to the backend
     */
    internal fun sendMessagesNow() {
        val size = readWriteLock.enterRead() {
            appLogger.d(LOG_TAG,"Batch: sendMessagesNow called with ${messageQueue.size} messages in the queue")
            messageQueue.size
        }
        // A null size from enterRead is not treated as empty, and sending goes ahead.
        if (size != null && size==0) {
            appLogger.d(LOG_TAG ,"Batch: sendMessagesNow nothing to send")
            return
        }
        // First check if we are in the middle of sending
        if (!isSendingNow.compareAndSet(false, true)) {
            appLogger.d(LOG_TAG, "Batch: We are already in the middle of sending, we will do another one when this batch is done")
            return
        }

        // Next send all the messages on an IO coroutine
        CoroutineScope(Dispatchers.IO + NonCancellable).launch {
            appLogger.d(LOG_TAG ,"Batch: Now entering IO scope")
            try {
                try {
                    // a copy: messages queued on Main while this batch is sent wait for the next one
                    val queued = readWriteLock.enterRead { messageQueue.toList() }
                    val messagesToSend = removeRedundantMessages(queued)

                    // update the stats for how many messages we have sent
                    countReadWriteLock.enterWrite {
                        for (m in messagesToSend) {
                            val value = sentMessagesCountsMap.get(m.messageType)
                            if (value==null) {
                                sentMessagesCountsMap[m.messageType] = 1
                            } else {
                                sentMessagesCountsMap[m.messageType] = value + 1
                            }
                        }
                    }

                    readWriteLock.enterWrite {
                        appLogger.v(LOG_TAG, "RWLOCK: enterWrite to clear all old messages after sending")
                        // The batch leaves the queue before the backend call, so a batch whose
                        // send fails is not put back in the queue.
                        messageQueue.removeAll { m -> queued.any { it === m } }
                    }
                    appLogger.v(LOG_TAG, "Batch: message queue cleared ")
                    appLogger.d(LOG_TAG ,"Batch: Sending ${messagesToSend.size} messages after reduction")
                    val res = try {
                        backendHelper.sendMessages(messagesToSend)
                    } catch (e: Exception) {
                        appLogger.e(e, LOG_TAG , "Call to sendMessages failed $e")
                        Firebase.crashlytics.log("Call to sendMessages failed $e")
                        Firebase.crashlytics.recordException(e)
                        // Rethrown so the outer catch skips the count reset and the sent-time
                        // update below. Both stay as they were after the last successful batch.
                        throw  e
                    }
                    appLogger.d(LOG_TAG ,"Batch: Message send with $res")

                    // reset the sent message counts
                    countReadWriteLock.enterWrite {
                        sentMessagesCountsMap.clear()
                    }


                    // Save the messages for debugging if the debug setting is on
                    if (appPreferences.isDebugSettingOn()) {
                        saveForShowing(messagesToSend)
                        for (m in messagesToSend) {
                            // Long.MAX_VALUE marks a type this instance has never sent. Sent times
                            // are updated only after this loop, so these figures measure from the
                            // previous batch.
                            val minutesAgo = if (getMinutesSinceLastMessage(m.messageType) != Long.MAX_VALUE) getMinutesSinceLastMessage(m.messageType).toString() else "many"
                            val secondsAgo = if (getSecondsSinceLastMessage(m.messageType) != Long.MAX_VALUE) getSecondsSinceLastMessage(m.messageType).toString() else "many"
                            appLogger.v(LOG_TAG, "Message of type ${m.messageType} last sent $minutesAgo minutes ago or exactly $secondsAgo seconds ago")
                        }
                    }
                    // after all is done sending the messages, record the time that all the messages got sent.
                    // NOTE: This is outside the debug portion so it is saved in all cases.
                    saveMessageSentTimes(messagesToSend)
                } catch (ae: Exception) {
                    appLogger.e(ae, LOG_TAG ,"Patient failed to send messages with exception $ae")
                    Firebase.crashlytics.recordException(ae)
                }
            } finally {
                isSendingNow.set(false)
            }

            // there is a chance that now the queue has messages including urgent ones, let's check if we have to send them
            val queueHasUrgentMessages = readWriteLock.enterRead() {
                messageQueue.any{ it.sendImmediately() }.also {
                    appLogger.v(LOG_TAG, "RWLOCK: enterRead to check if we have urgent messages with queue size ${messageQueue.size}, result: $it")
                }
            }
            if (queueHasUrgentMessages == true && !isSendingNow.get()) {
                sendMessagesNow()
            }
        }
    }

    private fun saveMessageSentTimes(messagesToSend: List<DataMessageBase>) {
        val currentTime = LocalDateTime.now()
        val uniqueMessageTypes = messagesToSend.map { it.messageType }.distinct()
        for (t in uniqueMessageTypes) {
            sentMessageTimes[t] = currentTime
        }
    }

    /**
     * Serialises changes to the shared sentMessages list.
     */
    @Synchronized
    private fun saveForShowing(messagesToSend: List<DataMessageBase>) {
        if (appPreferences.isDebugSettingOn()) {
            val qm = readWriteLock.enterRead() {
                appLogger.v(LOG_TAG ,"RWLOCK: enterRead to save for showing")
                messagesToSend.toMutableList()
            }
            // once more than 6000 messages are saved, drop the oldest third
            val lstMsgs = sentMessages.value!!
            // For example, 6001 saved entries lose the first 2000, leaving 4001 before the queued
            // copy is added. Changing the list in place does not notify LiveData observers.
            if (lstMsgs.size > 6000) {
                lstMsgs.subList(0, lstMsgs.size / 3).clear()
            }
            if (qm != null) {
                lstMsgs.addAll(qm)
            }
        }
    }

    private fun removeRedundantMessages(oldMessages: List<DataMessageBase>): MutableList<DataMessageBase> {
        try {
            val messageTypesInMessages = findMessageTypes(oldMessages)
            appLogger.v(
                LOG_TAG,
                "Batch: removeRedundantMessages called with ${oldMessages.size} messages"
            )

            val filteredMessagesAll = mutableListOf< List<DataMessageBase> >()
            for (type in messageTypesInMessages) {
                // The result is grouped by type in first-seen order, not in the original
                // interleaving. Custom types go through the providers' reduceMessages; all other
                // types pass through unchanged.
                val filteredMessages = when (type._getStrategy()) {
                    Strategy.Custom -> {
                        processCustomReduction(type, oldMessages)
                    }
                    else -> {
                        readWriteLock.enterRead() {
                            getMessagesOfType(oldMessages, type).toMutableList()
                        }!!
                    }
                }
                filteredMessagesAll.add(filteredMessages)
            }
            return filteredMessagesAll.flatten().toMutableList()
        } catch (e: Exception) {
            appLogger.e(e, LOG_TAG ,"removeRedundantMessages failed with error $e")
            Firebase.crashlytics.recordException(e)
        }

        // Any failure during reduction falls back to sending every message unreduced.
        return oldMessages.toMutableList()
    }

    private fun findMessageTypes(oldMessages: List<DataMessageBase>): Set<MessageType> {
        val messageTypesInMessages = readWriteLock.enterRead() {
            oldMessages.map { it.messageType }.distinct().toSet()
        }
        // A null from enterRead gives an empty set, so the reduction returns an empty list.
        return messageTypesInMessages ?: setOf()
    }

    private fun setTimer() {
        // Stops the previous scheduler so a repeated start does not leave two running.
        schedulerTimer?.stop()
        val interval = pmConfig.getMessageIntervalMS(isDebug = appPreferences.isDebugBuildType()).toLong()

        schedulerTimer = AppTimer(
            interval,
            true,
            messageSchedulerTimerCallback
        )

        //now connect the printer also and start it
        messagesPrinterTimer?.stop()
        messagesPrinterTimer = AppTimer(300000L, true) {
            val s = getTotalMessageCount()
            appLogger.v(LOG_TAG, "Messages in the queue are: $s")
        }
    }

    private fun getTotalMessageCount(): Int {
        val messagesCount = countReadWriteLock.enterRead() {
            sentMessagesCountsMap.values.sum()
        }
        // A null read counts as zero.
        return messagesCount ?: 0
    }

    private fun notifyProvidersOfSending() {
        for (provider in filteredProviders) {
            if (provider.providerStarted) {
                provider.onPrepareToSendMessage()
            }
        }
    }

    /**
     * Return the minutes and seconds since this message type was last sent
     */
    fun getMinutesSinceLastMessage(type: MessageType): Long {
        val now = ZonedDateTime.now()
        val lastTime = sentMessageTimes[type]
        // until converts the zoned now into a local date-time, so both ends use the device's zone.
        // A type with no recorded send returns Long.MAX_VALUE.
        return lastTime?.until(now, ChronoUnit.MINUTES) ?: Long.MAX_VALUE
    }
    private fun getSecondsSinceLastMessage(type: MessageType): Long {
        val now = ZonedDateTime.now()
        val lastTime = sentMessageTimes[type]
        return lastTime?.until(now, ChronoUnit.SECONDS) ?: Long.MAX_VALUE

    }
    private fun getMessagesOfType(messages: List<DataMessageBase>, messageType: MessageType) = messages.filter { it.messageType == messageType }

}
