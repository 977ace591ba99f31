/*
 * Connects the patient app to Firestore. It keeps the local pairing, caregiver subscription,
 * caregiver device token and caregiver settings repositories in step through snapshot listeners.
 * It writes patient data messages and daily summaries into per-pairing channel documents, and it
 * carries out pairing, unpairing and push notification requests. SendingChannels builds channels
 * on demand by turning the pairing records currently held in RepPairingInfo into one
 * SendingChannelInfo per record, each pointing at the subcollections of that pairing's channel
 * document. The pairing watch fills RepPairingInfo, and the subscription, device and caregiver
 * message watches read the paired records when they start, so they cover only the caregivers
 * loaded at that moment. Most failures are logged and reported, then turned into an empty list,
 * false or a failed PMResult instead of being thrown.
 */
package com.draratia.peaceofmind.patient.backend

import android.content.Context
import com.draratia.peaceofmind.patient.PatientApplication
import com.draratia.peaceofmind.patient.PatientMessageScheduler
import com.draratia.peaceofmind.patient.dailysummary.DailySummary
import com.draratia.peaceofmind.patient.repositories.FirebasePushNotificationTokenInfo
import com.draratia.peaceofmind.patient.repositories.RepCaregiverDeviceInfo
import com.draratia.peaceofmind.patient.repositories.RepPairingInfo
import com.draratia.peaceofmind.patient.repositories.RepSubscriptionCollectionPatient
import com.draratia.peaceofmind.patient.repositories.RepSubscriptionInfoPatient
import com.draratia.peaceofmind.patient.repositories.SendBirdChatRepository
import com.draratia.peaceofmind.patient.util.AppPreferences
import com.draratia.peaceofmind.sharedlibrary.communication.BackendHelperBase
import com.draratia.peaceofmind.sharedlibrary.communication.EventType
import com.draratia.peaceofmind.sharedlibrary.communication.MobilePlatform
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase.PairingRecord
import com.draratia.peaceofmind.sharedlibrary.communication.PairingRequestFromCaregiver
import com.draratia.peaceofmind.sharedlibrary.communication.PairingResult
import com.draratia.peaceofmind.sharedlibrary.communication.getCurrentDeviceId
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageBase
import com.draratia.peaceofmind.sharedlibrary.messages.DataMessageGPS
import com.draratia.peaceofmind.sharedlibrary.messages.MessageType
import com.draratia.peaceofmind.sharedlibrary.messages_from_caregiver.CaregiverMessageType
import com.draratia.peaceofmind.sharedlibrary.messages_from_caregiver.ToPatientMessagePullToRefresh
import com.draratia.peaceofmind.sharedlibrary.messages_from_caregiver.ToPatientMessageSettings
import com.draratia.peaceofmind.sharedlibrary.repository.RepCaregiverSettings
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.PMResult
import com.draratia.peaceofmind.sharedlibrary.utils.createIndexForFirestore
import com.draratia.peaceofmind.sharedlibrary.utils.crashInDebug
import com.draratia.peaceofmind.sharedlibrary.utils.formatAsString
import com.draratia.peaceofmind.sharedlibrary.utils.reportExceptionWithText
import com.draratia.peaceofmind.sharedlibrary.utils.toLocalDateTime
import com.draratia.peaceofmind.sharedlibrary.utils.toTimestamp
import com.draratia.peaceofmind.sharedlibrary.utils.toTimestampAtZone
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.WriteBatch
import com.google.firebase.ktx.Firebase
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

/**
 * Patient-side implementation of BackendHelperBase. Repositories come from Koin through inject
 * delegates, so each one is resolved on first use rather than at construction.
 */
class BackendHelper(private val context: Context,
                    val appLogger: AppLogger,
                    private val prefs: AppPreferences
) : BackendHelperBase(), KoinComponent {

    /**
     * Active pairing-record listener, or null when not watching. startWatchPairingRecordChanges
     * replaces it, and stopWatchPairingRecordChanges removes it and resets it to null.
     */
    private var mPairingListener: ListenerRegistration? = null
    /**
     * Subscription listener. It is set only when at least one paired caregiver existed when the
     * watch started, and it is null otherwise or after a stop.
     */
    private var mSubscriptionListener: ListenerRegistration? = null
    /**
     * Caregiver device listener that feeds push tokens into repCaregiverDeviceInfo; null when not
     * watching.
     */
    private var mDevicesListener: ListenerRegistration? = null
    val repUserInfo: RepUserInfo by inject()
    val repPairingInfo: RepPairingInfo by inject()
    private val repCaregiverDeviceInfo: RepCaregiverDeviceInfo by inject()
    private val repSubscriptionInfoPatient: RepSubscriptionCollectionPatient by inject()
    private val repCaregiverSettings: RepCaregiverSettings by inject()
    private val sendBirdChatHelper : SendBirdChatRepository by inject()
    /**
     * Computed on first access only. The id is read from the device and saved to preferences as a
     * side effect, and every later access returns the same cached value without saving again.
     */
    val deviceId: String by lazy {
        val currentDeviceId = getCurrentDeviceId(context)
        prefs.saveDeviceID(currentDeviceId)
        currentDeviceId
    }

    init {
        appLogger.i(LOG_TAG, "BackendHelper created")
    }

    override fun startWatchSubscriptionsFromBackend() {
        startWatchSubscriptionChanges()
    }

    override fun stopWatchSubscriptionsFromBackend() {
        stopWatchSubscriptionChanges()
    }

    /**
     * Watches pairing requests addressed to this patient's email; the handling itself is done by
     * the base class.
     */
    override fun startWatchPairingRequestsFromBackend() {
        startWatchCaregiverPairingRequests(repUserInfo.email, false)
    }

    override fun stopWatchPairingRequestsFromBackend() {
        stopWatchCaregiverPairingRequests()
    }

    //region Daily Summaries
    private fun getYesterdaySummaryDocumentId(): String {
        // Document id for yesterday's summary: the local date minus one day, in ISO year-month-day
        // form. The existence check and the writer both use it, so they address the same document
        // when they run on the same day.
        return ZonedDateTime.now().minusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE)
    }

    /**
     * Returns true only when no channel is found to lack yesterday's summary document. With no
     * channels the loop never runs and the result is true. A channel whose read throws
     * FirebaseFirestoreException is logged and skipped, so it does not make the result false.
     */
    suspend fun doesYesterdayDailySummaryDocumentExist(): Boolean {
        appLogger.i(LOG_TAG, "MsgProviderDailySummaries: Entered doesYesterdayDailySummaryDocumentExist.")
        // Inverted flag: it starts false and is set once any channel lacks the document. It is
        // never reset, so a single missing channel decides the result.
        var summaryDoesNotExist = false

        // Built fresh from the current pairing records, so partially paired records are included
        // too, since onlyFullyPaired defaults to false.
        val sendingChannelInfoList = SendingChannels(this, repPairingInfo)
        for (sendingChannel in sendingChannelInfoList.sendingChannels) {
            appLogger.v(LOG_TAG, "MsgProviderDailySummaries: Iterating over one sending channel.")
            appLogger.v(LOG_TAG, "MsgProviderDailySummaries: Iterating over one sending channel.")
            try {
                val summary =
                    sendingChannel.firestoreDailySummariesMessageCollection.document(
                        getYesterdaySummaryDocumentId()
                    )
                        .get().await()
                if (summary.exists()) {
                    appLogger.d(LOG_TAG, "MsgProviderDailySummaries: Daily summary exists for this channel.")
                } else {
                    appLogger.d(LOG_TAG, "MsgProviderDailySummaries: Daily summary does not exist for at least one channel.")
                    summaryDoesNotExist = true
                }
            } catch (e: FirebaseFirestoreException) {
                appLogger.e(e, LOG_TAG, "MsgProviderDailySummaries: Error occurred: ${e.message}")
                e.printStackTrace()
            }
        }
        appLogger.i(LOG_TAG, "Returning daily summary existence status: ${!summaryDoesNotExist}")
        // Negated back so the caller receives "exists" rather than "missing".
        return !summaryDoesNotExist
    }

  /**
   * Diagnostic only. It launches on a new IO scope and returns at once, then logs, for each
   * channel document, its patient id field and how many dailySummaries documents it holds.
   * Exceptions from the awaited reads are not caught here.
   */
  fun logAllChannels() {
    CoroutineScope(Dispatchers.IO).launch {
      val snapshot = firestoreCollectionChannels.get().await()
      for (document in snapshot.documents) {
          val patientFirebasedId = document["_patientFirebaseId"]

          val summaries = document.reference.collection("dailySummaries").get().await()

          appLogger.i(LOG_TAG, "SM: Summaries = ${summaries.count()} firebaseId = $patientFirebasedId")
      }
    }
  }

    /**
     * Writes the same summary to yesterday's document in every channel. The caller's map is
     * modified: the two id fields are overwritten on each iteration, so after the call they hold
     * the last channel's values.
     */
    fun createYesterdayDailySummaryDocument(summaryData: HashMap<String, Any>) {
        val sendingChannel = SendingChannels(this, repPairingInfo)
        for (send in sendingChannel.sendingChannels) {
            summaryData["_caregiverFirebaseId"] = send.caregiverFirebaseId
            summaryData["_patientFirebaseId"] = repUserInfo.firebaseId
            // The set call is not awaited, so the method returns before the writes finish and
            // their failures are not seen here.
            send.firestoreDailySummariesMessageCollection.document(getYesterdaySummaryDocumentId()).set(summaryData)
        }
    }
    //#endregion

    private val mFromCaregiverListeners = mutableListOf<ListenerRegistration>()
    private val messageScheduler: PatientMessageScheduler by inject()

    /**
     * Handles one snapshot from a toPatientMessages collection. Each document names its type in
     * _messageType; that enum value selects the class the document is deserialized into, and the
     * type then decides the action. A missing _messageType or a name not in CaregiverMessageType
     * throws inside the listener callback.
     */
    private fun processFromCaregiverMessage( snapshot: QuerySnapshot?) {
        // Only documents added or modified since the previous snapshot are processed, so a stored
        // refresh request or settings document is acted on once rather than with every snapshot.
        if (snapshot != null && !snapshot.isEmpty) {
            val size: Int = snapshot.getDocuments().size
            appLogger.d(LOG_TAG, "SNAPSHOT: " + size + " documents in snapshot"
                    + ", fromCache: " + snapshot.getMetadata().isFromCache() + " "
            )
            for (change in snapshot.documentChanges) {
                // Deleted documents carry nothing to act on, so they are skipped.
                if (change.type == DocumentChange.Type.REMOVED) continue
                val document = change.document
                val messageTypeString: String = document.getString("_messageType")!!
                val messageType = CaregiverMessageType.valueOf(messageTypeString)
                // The class comes from the message type's handler, so the casts in the branches
                // below match the branch taken.
                val message: Any? = document.toObject(messageType.handler.java)
                appLogger.d(LOG_TAG, "PTREF: Received a message from Caregiver with type: "
                        + messageType + " - message:" + message)
                when (messageType) {
                    CaregiverMessageType.PullToRefreshMessage ->
                        // Only act on refresh requests that did not come from the local cache
                        if ( !snapshot.metadata.isFromCache ) {
                            // Hands the sender's firebase id and device id to the scheduler, which
                            // decides how to answer the refresh.
                            val m = message as ToPatientMessagePullToRefresh
                            messageScheduler.refreshRequested( m.fromFirebaseId, m.fromDeviceId )
                        }
                    CaregiverMessageType.SettingsMessageType -> {
                        val m = message as ToPatientMessageSettings
                        appLogger.d(LOG_TAG, "PTREF: Settings changed to " + m.nightStartTime
                                + " - " + m.nightEndTime
                        )
                        // Update the local record of settings for this caregiver
                        val pairingGuid: String? = repPairingInfo.getPairingGuidByCaregiverId(m.fromFirebaseId)
                        // Settings are stored under the pairing guid of the sending caregiver. A
                        // caregiver that is not yet in the local pairing records has its settings
                        // dropped with only a warning.
                        if (pairingGuid != null) {
                            repCaregiverSettings.addCaregiverSettingsByPairingGuid(
                                pairingGuid,
                                m.fromFirebaseId,
                                m
                            )
                        } else {
                            appLogger.w(LOG_TAG, "Cannot find pairing record for caregiver firebase id "
                                        + m.fromFirebaseId
                            )
                        }
                    }
                    else -> {}
                }
            }
        } else {
            // Reached both for a null snapshot and for an empty one; no repository is changed.
            appLogger.i(LOG_TAG, "SNAPSHOT: Empty snapshot was received"
                                 + ", fromCache: " + snapshot?.getMetadata()?.isFromCache()
            )
        }
    }


    //region add messages to caregiver
    fun sendPushNotificationToCaregivers( messageType: String) {
        // don't send to caregivers if we are not paired or for Free tier
        if (!repPairingInfo.hasAnyFullyPairedCaregiver()) {
            appLogger.i(LOG_TAG, "[Notification] Skipping processing for sendPushNotificationToCaregivers because we are not fully paired.")
            return
        }
        // Second gate: the highest subscription level across this patient's caregivers must be at
        // least membership_bronze. Below that, nothing is sent.
        if (repSubscriptionInfoPatient.getMaxSubscriptionLevel() < SubscriptionLevel.membership_bronze) {
            appLogger.w(LOG_TAG, "[Notification] Skipping processing for sendPushNotificationToCaregivers because we are not Subscribed")
            return
        }

        // Targets every fully paired caregiver by firebase id, with no per-caregiver entitlement
        // check. The list is not deduplicated.
        val caregiverFirebaseIdsList = repPairingInfo.pairedPairingRecordList.map { it.caregiver_firebase_id }
        val notificationData = HashMap<String, Any>()
        notificationData["messageType"] = messageType
        notificationData["caregiverFirebaseIDs"] = caregiverFirebaseIdsList
        notificationData["version"] = getFirebaseVersionString()

        // Sent asynchronously on the application scope, so the caller returns before the send
        // completes and never learns of a failure.
        PatientApplication.instance.applicationScope.launch {
            sendPushToCaregivers(notificationData, this@BackendHelper)
        }
    }

    /*
     * Send push notification to caregivers
     * data -- the key/value pairs of the message
     */
    fun sendPushNotificationToCaregivers(data: HashMap<String, Any>) {
        // Same send as the overload above, but launched on GlobalScope and moved to the IO
        // dispatcher. The data map is passed through unchanged.
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                sendPushToCaregivers(data, this@BackendHelper)
            }
        }
    }

    /**
     * Sends a push to each device of each caregiver that is paired and entitled. Tokens come from
     * repCaregiverDeviceInfo, which startWatchDevices fills, so if the device watch has not
     * delivered any tokens, nothing is sent.
     */
    fun sendPushNotificationIfAppropriate(
        messageTitle: String,
        messageBody: String,
        messageType: MessageType,
        messageIcon: String,
        messageID: String,
        onlyShowLast: Boolean = true,
        urgent: Boolean = false
    ) {
        val pairingGuidsList = ArrayList<String>()
        val deviceInfoList = ArrayList<String>()
        val tokenInfoList = repCaregiverDeviceInfo.tokens

        appLogger.v(LOG_TAG, "[Notification] sendPushNotificationIfAppropriate")

        // don't send to caregivers if we are not paired
        if (!repPairingInfo.hasAnyFullyPairedCaregiver()) {
            appLogger.i(LOG_TAG, "[Notification] Skipping processing for sendPushNotificationIfAppropriate because we are not fully paired.")
            return
        }

        // Builds two index-aligned lists with one entry per device token, so a caregiver with two
        // devices adds its pairing guid twice. For example, caregiver A with tokens t1 and t2, and
        // caregiver B with t3, give guids [gA, gA, gB] and tokens [t1, t2, t3].
        for (pairingRecord in repPairingInfo.pairedPairingRecordList) {
            if (entitledToPushNotifications(pairingRecord)) {
                val listOfTokenInfoForCaregiver = tokenInfoList.filter { it.caregiverFirebaseId == pairingRecord.caregiver_firebase_id }
                for (e in listOfTokenInfoForCaregiver) {
                    pairingGuidsList.add(pairingRecord.pairing_guid)
                    deviceInfoList.add(e.pushNotificationToken)
                }
            } else {
                appLogger.v(LOG_TAG, "[Notification] Caregiver " + pairingRecord.caregiver_firebase_id
                            + " is not entitled to get push notifications")
            }
        }

        // Also reached when the entitled caregivers have no tokens registered.
        if (pairingGuidsList.size == 0) {
            appLogger.d(LOG_TAG, "[Notification] No caregivers are entitled to push notifications, skipping sending")
            return
        }

        val notificationData = HashMap<String, Any>()
        notificationData["messageTitle"] = messageTitle
        notificationData["messageBody"] = messageBody
        notificationData["messageType"] = messageType.name
        notificationData["messageIcon"] = messageIcon
        notificationData["messageID"] = messageID
        notificationData["onlyShowLast"] = onlyShowLast
        notificationData["urgent"] = urgent

        notificationData["version"] = getFirebaseVersionString()

        notificationData["tokens"] = deviceInfoList
        notificationData["guids"] = pairingGuidsList
        // Guids and tokens go out as parallel lists, so their lengths must match; a mismatch
        // throws before anything is launched.
        if ( pairingGuidsList.size != deviceInfoList.size) {
            throw IllegalStateException("We need to pass same number of guids (" + pairingGuidsList.size + ") and tokens (" + deviceInfoList.size + ") to sendPushNotification" )
        }


        val numNotifications = pairingGuidsList.size
        val maxChars = 15
        // Only the first 15 characters of each token are logged.
        val tokens = deviceInfoList.map { it.take(maxChars)}
        appLogger.v( LOG_TAG, "[Notification] Sending $numNotifications push notifications to guids:$pairingGuidsList tokens:$tokens..."  )

        PatientApplication.instance.applicationScope.launch {
            sendPushNotification(notificationData, this@BackendHelper)
        }
    }

    /**
     * A record is entitled when it is fully paired and the subscription repository allows
     * notifications for that caregiver's firebase id.
     */
    private fun entitledToPushNotifications(pairingRecord: PairingRecord): Boolean = pairingRecord.isPaired() &&
            repSubscriptionInfoPatient.shouldSendNotifications(pairingRecord.caregiver_firebase_id)

    /**
     * Converts Firestore documents into data messages of type T, using each document's
     * _messageType to pick the class. If any document is of another type, lacks the field or has
     * no timeGenerated, the whole conversion is abandoned: the exception is reported and an empty
     * list is returned. The input must be in ascending timeGenerated order; otherwise an
     * IllegalStateException is recorded and thrown to the caller.
     */
    internal inline fun <reified T : DataMessageBase> convertDocumentSnapshotsToDataMessages(documentSnapshots: List<DocumentSnapshot> ) : List<T> {
        appLogger.d(LOG_TAG, "convertDocumentSnapshotsToDataMessages")
        val downloadedMessages = try {
            documentSnapshots.map { message ->
                val messageTypeFirestore: String = (message.get("_messageType")!! as String)
                val messageType = MessageType.valueOf(messageTypeFirestore)
                val m = message.toObject(messageType._getHandlerClass().java)
                // The reified T lets this check run at runtime. For example, asking for
                // DataMessageGPS while a document holds another message class throws here, and the
                // catch below then empties the result.
                if (m !is T) {
                    throw IllegalArgumentException("Expected given type messages only," +
                        "messageType: $messageType, template:${T::class.java}, messageANY:$m")
                }
                // Used only for the log line, but the non-null assertion also rejects any message
                // without a timeGenerated.
                val timeGenerated = m.timeGenerated!!.toLocalDateTime()
                val fromCache: Boolean = message.metadata.isFromCache
                appLogger.v(
                    LOG_TAG, "Processing message" +
                            " type:${m.messageType}" +
                            " time generated:${timeGenerated}" +
                            " id:${m.messageId}" +
                            " fromCache:${fromCache}"
                )
                m
            }
        } catch (e: Exception) {
            Firebase.reportExceptionWithText(e, "Failed in convertDocumentSnapshotsToDataMessages", LOG_TAG)
            emptyList()
        }
        appLogger.d(
            LOG_TAG, "convertDocumentSnapshotsToDataMessages got downloadedMessages ${downloadedMessages.size}"
                   + " messages first ${downloadedMessages.firstOrNull()}"
        )
        // Runs outside the try, so an unsorted list is thrown rather than swallowed into an empty
        // result.
        if (!downloadedMessages.sortedAscending()) {
            val desc = "Values not sorted ascending"
            Firebase.crashlytics.recordException(IllegalStateException(desc))

            throw IllegalStateException("Values returned by convertDocumentSnapshotsToDataMessages are not sorted ascending")
        }
        appLogger.d(
            LOG_TAG, "convertDocumentSnapshotsToDataMessages got sortedMessages ${downloadedMessages.size} messages" +
                    " first ${downloadedMessages.firstOrNull()}"
        )
        return downloadedMessages
    }
    //endregion

    //region add Messages from Caregiver
    fun <T: DataMessageBase> List<T>.sortedAscending(): Boolean {
        // Returns true when each element's timeGenerated is no earlier than the previous one;
        // equal times count as sorted, and an empty or single-item list is sorted. For example,
        // times 1, 3, 2 give false because 3 > 2. A null timeGenerated on any compared element
        // throws.
        if (isEmpty()) {
            return true
        }
        val r = lastIndex
        var sorted = true
        // Each element is compared only with its direct predecessor; the first element has none
        // and is never compared.
        forEachIndexed { index, message ->
            var lastMessage: DataMessageBase? = null
            if ( index > 0 && index <= r) {
                lastMessage = get(index - 1)
            }
            if (lastMessage != null) {
                if (lastMessage.timeGenerated!! > message.timeGenerated!!) {
                    sorted = false
                }
            }
        }
        return sorted
    }

    /**
     * Fetches this patient's messages of one type generated within the last requiredMinutesHistory
     * minutes, oldest first. Any failure, including an unsorted result from the conversion, is
     * logged and reported and yields an empty list.
     */
    internal suspend inline fun <reified T : DataMessageBase> getRecentMessageHistoryFromBackend(
        messageType: MessageType,
        requiredMinutesHistory: Long,
        repPairingInfo: RepPairingInfo = this.repPairingInfo
    ): List<T> {
        var downloadedMessages: List<T>
        try {
            // The channels include partially paired records. With none there is nowhere to read
            // from, so an empty list is returned.
            val sendingChannelInfoList = SendingChannels(this, repPairingInfo).sendingChannels
            if( sendingChannelInfoList.isEmpty() )
                return emptyList()

            // Only the first channel is queried, and only for documents sent under this patient's
            // firebase id. The result is therefore the patient's own output as written to that one
            // channel.
            val query = sendingChannelInfoList.first()
                .firestoreToCaregiverMessagesCollection
                .whereEqualTo( "_fromFirebaseId", repUserInfo.firebaseId)
                .whereEqualTo( "_messageType", messageType.name)

            // With requiredMinutesHistory = 30, startTime is now minus 30 minutes, and the query
            // keeps messages whose _timeGenerated is at or after it. Ascending order matches what
            // the conversion checks.
            val startTime = ZonedDateTime.now().minusMinutes(requiredMinutesHistory).toTimestamp()
            val recentQuery = query.whereGreaterThanOrEqualTo( "_timeGenerated", startTime )
                .orderBy( "_timeGenerated", Query.Direction.ASCENDING )

            val fetchedMessages = recentQuery.get().await()
            downloadedMessages = convertDocumentSnapshotsToDataMessages<T>(fetchedMessages.documents)
            appLogger.d(LOG_TAG, "RecentMessages: got ${downloadedMessages.size} messages"
                    + " from ${fetchedMessages.documents.size} firestore documents")
        } catch (e: Exception) {
            appLogger.e( e, LOG_TAG, "RecentMessages: Failed to query message history for type $messageType. ${e.cause}" )
            Firebase.crashlytics.recordException(e)
            downloadedMessages = emptyList()
        }

        appLogger.d(LOG_TAG, "RecentMessages: Got " + downloadedMessages.size
                + " messages of type " + messageType + " from backend "
        )
        return downloadedMessages
    }

    /**
     * This patient's messages of the given type from the last minutes; unless includeFromAllDevices,
     * only those this device sent
     */
    internal suspend inline fun <reified T : DataMessageBase> downloadMessages(
        repPairingInfo: RepPairingInfo,
        messageType: MessageType,
        requiredMinutesHistory: Long,
        includeFromAllDevices: Boolean = false
    ): List<T> = getRecentMessageHistoryFromBackend<T>(messageType, requiredMinutesHistory, repPairingInfo)
        .filter { includeFromAllDevices || it.fromDeviceId == deviceId }

    /**
     * The Int minutes are widened to Long, and T is inferred as DataMessageGPS from the return
     * type. Messages from all of this patient's devices are kept, with no device filter.
     */
    suspend fun getRecentPatientGPSMessages(requiredMinutesHistory: Int): List<DataMessageGPS> =
        getRecentMessageHistoryFromBackend(MessageType.GPSMessage, requiredMinutesHistory.toLong())
    //endregion

    //region pairing states
    suspend fun getCurrentPairingInfo(): PMResult<List<PairingRecord> ?> {
        // Once the repository has loaded, its records are returned without a network call.
        // Otherwise they are fetched from the server, which also refreshes the repository.
        if (repPairingInfo.hasLoadedData) {
            appLogger.d(LOG_TAG, "PAIR_STATE: getPairingInfoFromFirestore returning cached pairing record with " +
                        repPairingInfo.allPairingRecordList.formatAsString())
            return PMResult(repPairingInfo.allPairingRecordList)
        }

        val newPairingInfo = getPairingRecordFromFirestore()
        appLogger.d(LOG_TAG, "PAIR_STATE: getPairingInfoFromFirestore returning pairing record with new " +
                    newPairingInfo.getOrNull()?.formatAsString() + " old " + repPairingInfo.allPairingRecordList.formatAsString())
        return newPairingInfo
    }

    private fun getPairingRecordForPatientFirebaseIdQuery(): Query {
        // Base query: every pairing document whose _patientFirebaseId is this patient's.
        return firestoreCollectionPairings.whereEqualTo("_patientFirebaseId", repUserInfo.firebaseId)
    }

    /**
     * Shared by the one-off server read and the live listener, so both see only the records that
     * list this device.
     */
    private fun getPairingWatchQuery(): Query {
        // Only listen to document changes that contain our device id
        return getPairingRecordForPatientFirebaseIdQuery()
            .whereArrayContains("patient_device_ids", getCurrentDeviceId(context))
    }

    /**
     * Unlike the watch query, this does not filter by device, so records for other devices of the
     * same patient are returned too. Only FirebaseFirestoreException becomes an empty list; other
     * exceptions reach the caller.
     */
    suspend fun getAllPairingRecordsForPatientFirebaseId(): List<PairingRecord> =
        withContext(Dispatchers.IO) {
            try {
                val snapshot = getPairingRecordForPatientFirebaseIdQuery().get().await()
                snapshot.documents.map { document ->
                    val pairingRecord = document.toObject(PairingRecord::class.java)
                    appLogger.i(LOG_TAG,
                        "Pairing: record received: ${pairingRecord!!.pairing_guid}, patient: ${pairingRecord.patient_firebase_id} " +
                            "- ${pairingRecord.patient_device_ids} - ${pairingRecord.patient_device_names}" +
                            ", caregiver: ${pairingRecord.caregiver_firebase_id}\u057d"
                    )
                    pairingRecord
                }
            } catch (e: FirebaseFirestoreException) {
                appLogger.e(e, LOG_TAG, "Failed to get pairings for current patient firebase id")
                Firebase.crashlytics.recordException(e)
                emptyList()
            }
        }

    /**
     * Clear the local pairing information in the repository.
     * This happens when we get an update from Firestore that says this patient has no pairing records
     * at all.
     */
    private fun setPairingRecordToUnpaired() {
        // Clear local information about pairing
        repPairingInfo.clearAllPairings()
        appLogger.i(LOG_TAG, "Cleared the pairing record in memory")
        // Caregiver message listeners depend on the pairings, so they are removed as well, which
        // also clears the stored caregiver settings.
        stopListeningToMessages()
    }

    /**
     * Fetch the pairing records from the server and update the local copy.
     */
    private suspend fun getPairingRecordFromFirestore(): PMResult<List<PairingRecord> ?> {

        appLogger.d( LOG_TAG, "PAIR_STATE: PMStateMachine: getPairingRecordFromFirestore" )

        val snapshot: QuerySnapshot
        try {
            val firestoreWatchQuery = getPairingWatchQuery()
            // Source.SERVER makes the read go to the server and fail when the server can't be
            // reached, instead of answering from the local cache.
            snapshot = firestoreWatchQuery.get( Source.SERVER ).await()

        } catch (e: Exception ) {
            if ( e is FirebaseFirestoreException) {
                appLogger.e(e, LOG_TAG, "FirebaseFirestoreException: Failed to get pairing record from the firestore with code ${e.code} - ${e.code.value()}")
            } else {
                appLogger.e(e, LOG_TAG, "Failed to get pairing record from the firestore")
            }
            Firebase.crashlytics.recordException(e)
            return PMResult.failure(e)
        }

        try {
            appLogger.d(LOG_TAG, "listeners: Pairings updated with count ${snapshot.documents.size}.")
            // The repository is updated only from a result that is not from cache. An empty server
            // result replaces the records with an empty list.
            if (snapshot.metadata?.let { !it.isFromCache } == true) {
                processPairingRecordChange(snapshot)
            }
            // Returns the repository's full list after the update, not the snapshot itself.
            return PMResult( repPairingInfo.allPairingRecordList )
        } catch (e: Exception) {
            if ( e is FirebaseFirestoreException) {
                appLogger.e(e, LOG_TAG, "FirebaseFirestoreException: Failed to get pairing record from the firestore with code ${e.code} - ${e.code.value()}")
            } else {
                appLogger.e(e, LOG_TAG, "Failed to get pairing record from the firestore")
            }
            Firebase.crashlytics.recordException(e)
            return PMResult.failure(e)
        }
    }


    /**
     * Starts the live pairing watch. A running watch is removed first, so only one pairing
     * listener exists at a time.
     */
    fun startWatchPairingRecordChanges() {
        if ( mPairingListener != null ) {
            appLogger.w(LOG_TAG, "Matrix: startWatchPairingRecordChanges called while we are already listening")
            stopWatchPairingRecordChanges()
        }

        appLogger.d( LOG_TAG, "PAIR_STATE: PMStateMachine: startWatchPairingRecordFromFirestore start Listening To Pairings" )

        val firestoreWatchQuery = getPairingWatchQuery()
        // EXCLUDE skips callbacks that change only metadata, so this runs on data changes. A
        // non-empty snapshot replaces the repository's records. An error is only logged. An empty
        // snapshot with no error clears all pairings and stops the caregiver message listeners.
        mPairingListener = firestoreWatchQuery.addSnapshotListener(MetadataChanges.EXCLUDE) { snapshot, e ->
            appLogger.d(LOG_TAG, "PAIR_STATE: Change detected")

            if (snapshot != null && !snapshot.isEmpty) {
                appLogger.d(
                    LOG_TAG,
                    "PAIR_STATE: " + snapshot.documentChanges.size + " pairings added"
                )
                processPairingRecordChange(snapshot)
            } else if (e != null) {
                appLogger.e(LOG_TAG, "PAIR_STATE: Error getting pairings from firestore.")
            } else {
                setPairingRecordToUnpaired()
                appLogger.d(LOG_TAG, "PAIR_STATE: We don't have any pairings.")
            }
        }
    }

    /**
     * Registers one listener per fully paired channel on its toPatientMessages collection. Calling
     * it while listeners are still registered throws, so callers go through
     * startListeningToMessages, which removes the old ones first.
     */
    private fun startWatchToMessagesFromCaregivers() {
        if (mFromCaregiverListeners.isNotEmpty()) {
            throw IllegalStateException("We should not register listeners twice")
        }
        appLogger.d(LOG_TAG, "PTREF: StartListening to messages from caregivers with "
                    + repPairingInfo.pairedPairingRecordList.size + " fully paired pairings")
        val info = SendingChannels(this, repPairingInfo, onlyFullyPaired = true).sendingChannels
        for (ch in info) {
            appLogger.d(LOG_TAG, "PTREF: Setting up listeners for caregiver messages for firebaseID "
                        + ch.caregiverFirebaseId
            )
            // Each listener's first snapshot reports every stored document as added, so stored
            // settings are applied again after every restart. The error argument is ignored; a
            // null snapshot is only logged.
            val listenerRegistration = ch.firestoreToPatientMessagesCollection.addSnapshotListener { snapshot, _ ->
                processFromCaregiverMessage( snapshot )
            }
            mFromCaregiverListeners.add(listenerRegistration)
        }
    }

    /*
Set up a listener for subscription changes for any caregiver that has paired with
this patient.
 */
    private fun startWatchSubscriptionChanges() {
        // distinct makes a caregiver with several paired records appear once in the whereIn
        // filter.
        val caregiverFirebaseIds = repPairingInfo.pairedPairingRecordList.map { it.caregiver_firebase_id }.distinct()

        appLogger.d(LOG_TAG, "SUBSCR: startWatchSubscriptionChanges start listening to subscription changes for " +
                    "caregivers  " + caregiverFirebaseIds.joinToString(prefix = "\"", postfix = "\"")
        )

        // With no paired caregivers, no listener is registered and the subscription repository is
        // set to an empty list.
        if (caregiverFirebaseIds.isNotEmpty()) {
            if ( mSubscriptionListener != null ) {
                appLogger.w(LOG_TAG, "startWatchSubscriptionChanges when already watching")
                stopWatchSubscriptionChanges()
            }
            // Matches subscription documents for this patient and any of the paired caregivers.
            // Each non-empty snapshot rebuilds the repository from all matching documents, not
            // only the changed ones.
            mSubscriptionListener = firestoreCollectionSubscriptions
                .whereEqualTo("_patientFirebaseId", repUserInfo.firebaseId)
                .whereIn("_caregiverFirebaseId", caregiverFirebaseIds)
                .addSnapshotListener(MetadataChanges.EXCLUDE) { snapshot, e ->

                    // Process subscription message changes - this updates the subscription table
                    if (snapshot != null && !snapshot.isEmpty) {
                        appLogger.d(
                            LOG_TAG,
                            "SUBSCR: " + snapshot.documentChanges.size + " subscription(s) found"
                        )
                        processSubscriptionRecordChange(snapshot)
                    } else if (e != null) {
                        appLogger.e(
                            e, LOG_TAG,
                            "SUBSCR: Error getting subscription settings from firestore."
                        )
                    } else {
                        // No subscription documents match any more, so the repository is emptied.
                        processSubscriptionRecordChange( null )
                        appLogger.d(LOG_TAG, "SUBSCR: We don't have a subscription record." )
                    }
                }
        } else {
            appLogger.i(LOG_TAG, "startWatchSubscriptionChanges called with no caregivers paired" )
            processSubscriptionRecordChange( null )
        }
    }

    /**
     * Watches the device documents of the paired caregivers and replaces repCaregiverDeviceInfo's
     * token list on every snapshot. The caregiver list is read once here, so a caregiver paired
     * later is not covered until the watch is restarted.
     */
    fun startWatchDevices() {
        val caregiverFirebaseIds = repPairingInfo.pairedPairingRecordList.map { it.caregiver_firebase_id }

        if (caregiverFirebaseIds.isNotEmpty()) {

            if ( mDevicesListener != null ) {
                appLogger.w(LOG_TAG, "startWatchDevices called when already listening")
                stopWatchDevices()
            }

            appLogger.d(LOG_TAG, "FirestoreToken: startWatchDevices start listening to device list changes for "
                        + caregiverFirebaseIds.size + " caregivers, firebaseIds " + caregiverFirebaseIds )

            mDevicesListener =
                firestoreCollectionDevices.whereIn("_caregiverFirebaseId", caregiverFirebaseIds)
                .addSnapshotListener(MetadataChanges.EXCLUDE) { snapshot, e ->
                        if (e != null) {
                            // On error the token list is left as it was.
                            appLogger.e(e, LOG_TAG, "FirestoreToken: Failed to get firebase push notification token to Firestore" )
                            Firebase.crashlytics.recordException(e)
                            return@addSnapshotListener
                        }

                        // Extract device info from the snapshot
                        val tokenInfoList = snapshot?.documents?.map { doc ->
                            val caregiverFirebaseId = doc.getString("_caregiverFirebaseId") !!
                            // Each device document must hold _caregiverFirebaseId and
                            // caregiver_cloud_messaging_token. A document missing either throws
                            // inside the callback, and the token list is not updated for that
                            // snapshot.
                            val caregiverDeviceID = doc.id // Use document ID as the device ID
                            val pushNotificationToken = doc.getString( "caregiver_cloud_messaging_token" )!!
                            FirebasePushNotificationTokenInfo ( caregiverFirebaseId, caregiverDeviceID, pushNotificationToken)
                        } ?: emptyList()

                        val countString = tokenInfoList.size
                        // Create and display the message
                        val maxChars = 15
                        val tokenStrings = tokenInfoList.map { "Dev:${it.caregiverDeviceID} - Guid:${it.caregiverFirebaseId} - Token:${it.pushNotificationToken.take( maxChars )}..." }
                        appLogger.i(LOG_TAG, "Got $countString push notification token(s): $tokenStrings ")
                        // The whole list is replaced, so a device whose document was deleted drops
                        // out of the tokens.
                        repCaregiverDeviceInfo.setTokenInfoList(tokenInfoList)
                    }
        } else {
            appLogger.i(LOG_TAG, "startWatchDevices called with no caregivers paired" )
        }
    }

    /**
     * Rebuild the caregiver subscription list from the snapshot, skipping expired records
     */
    private fun processSubscriptionRecordChange(snapshot: QuerySnapshot?) {
        // Rebuilds the caregiver subscription list from scratch. A null snapshot leads to an empty
        // list, which clears all subscriptions.
        val subscriptions = mutableListOf<RepSubscriptionInfoPatient>()
        snapshot?.documents?.forEach { document ->
            appLogger.v( LOG_TAG, "SUBSCR:processSubscriptionRecordChange with ${snapshot?.documents} ")
            // Each document is read into a RepSubscriptionInfoPatient obtained from Koin and
            // filled by the two-argument overload before the expiry check.
            val subscriptionClass: RepSubscriptionInfoPatient = get()
            processSubscriptionRecordChange( document, subscriptionClass )
            if (!subscriptionClass.hasExpired()) {
                subscriptions.add(subscriptionClass)
            } else {
                appLogger.d(LOG_TAG, "SUBSCR: Ignoring expired subscription record $subscriptionClass" )
            }
        }
        appLogger.i(LOG_TAG, "SUBSCR: Adding " + subscriptions.size + " subscriptions to the subscription repository")
        // The repository receives only unexpired records; expired ones are left out entirely.
        repSubscriptionInfoPatient.setCaregiverSubscriptions(subscriptions )
    }

    private fun processPairingRecordChange(snapshot: QuerySnapshot) {
        // Every document must deserialize, since a null result throws. The repository's records
        // are replaced by this list.
        val pairingRecordsMultipleDevices = snapshot.documents.map { it.toObject(PairingRecord::class.java)!!}
        // Set the pairing records
        repPairingInfo.setPairingRecords(pairingRecordsMultipleDevices)
    }
    //endregion pairing states

    //region Messages and message to caregiver helper functions

    private suspend fun deleteDocs(docs: List<DocumentSnapshot>) {
        withContext(Dispatchers.IO + NonCancellable) {
            appLogger.i(LOG_TAG, "Deleting " + docs.size + " old pairing requests")
            try {
                for (doc in docs) {
                    doc.reference.delete().await()
                }
            } catch (e: Exception) {
                appLogger.e(e, LOG_TAG, "Failed to delete old pairing requests")
            }
        }
    }

    //endregion

    //region message Sending
    suspend fun sendMessages(messages: MutableList<DataMessageBase>): Boolean {

        // No messages counts as a successful send.
        if (messages.isEmpty()) {
            appLogger.i(LOG_TAG, "There are no messages to send out")
            return true
        }

        val s = messages.joinToString(prefix = "[", postfix = "]") { mess: DataMessageBase -> mess.messageType.toString() }

        appLogger.v(LOG_TAG, "Batch: sendMessages Sending " + messages.size + " messages, " + " " + s )
        if (messages.size > 1) {
            // Sorts the caller's list in place by timeGenerated, so documents are added to the
            // batch oldest first.
            messages.sortBy { it.timeGenerated }
        }
        val sendingChannelInfoList = SendingChannels(this, repPairingInfo)
        appLogger.d(LOG_TAG, "Batch: We have ${sendingChannelInfoList.sendingChannels.size} channels")
        // One batch covers all channels and is committed as a whole, so either every channel
        // receives its messages or none does.
        val batch = getFirestoreBatch()
        for (sendingChannel in sendingChannelInfoList.sendingChannels) {
            // Each channel adds only the messages that target its caregiver, as decided by
            // messageTargetsCaregiver.
            addMessagesToAUserToBatch(messages, sendingChannel, batch )
        }
        return sendBatchOfMessages(batch, messages.size )
    }

    /**
     * Commits the batch and turns any Throwable into false; the caller learns only success or
     * failure.
     */
    private suspend fun sendBatchOfMessages(batch: WriteBatch, numMessages: Int ): Boolean {
        appLogger.v(LOG_TAG, "Sending " + numMessages + " in sendBatchOfMessages")
        try {
            batch.commit().await()
            appLogger.d(LOG_TAG, "Batch: $numMessages messages sent")
        } catch (e: Throwable) {
            appLogger.w(LOG_TAG, "Batch: Exception when sending $batch $numMessages messages with exception $e")
            return false
        } finally {
            appLogger.d(LOG_TAG, "Batch: Done with $batch")
        }
        return true
    }

    /**
     * Record the event and whether it succeeded in the logging table
     */
    suspend fun sendToLoggingTable( eventType: EventType, isSuccess: Boolean ) {
        // The outcome reaches the backend as the string "Successful" or "Failed" under
        // operation_succeed.
        val isSucceed = if ( isSuccess ) "Successful" else "Failed"
        val hash = HashMap<String, String>().also {
            it["operation_succeed"] = isSucceed
        }
        sendLoggingTableFromPatient( eventType, hash )
    }

    private fun addMessagesToAUserToBatch(messages: List<DataMessageBase>,
                                          sendingChannel: SendingChannelInfo,
                                          batch: WriteBatch
    ) {
        // One timestamp for the whole call, so every message in a channel gets the same timeSent.
        val now = LocalDateTime.now().toTimestampAtZone()

        appLogger.d(LOG_TAG, "Batch: addMessagesToAUserToBatch called with ${messages.size} messages" )
        for (message in messages) {
            if (messageTargetsCaregiver(message, sendingChannel.guid, sendingChannel.caregiverFirebaseId)) {
                appLogger.v(LOG_TAG, "TargetedMessage: Message sending ${message.messageType}:${message.messageId}:${message.toDeviceIdsTarget}"
                            + " to ${sendingChannel.guid} as it targets current user or is broadcast")
                // The document id is derived from the message id by createIndexForFirestore, and
                // set replaces any document already stored at that id.
                val document = sendingChannel.firestoreToCaregiverMessagesCollection.document(message.createIndexForFirestore(message.messageId))
                // Sender and recipient fields are stamped on the shared message objects just
                // before they are added. With several channels, the same objects are stamped again
                // for each one.
                message.timeSent = now
                message.fromFirebaseId = repUserInfo.firebaseId
                message.fromDeviceId = deviceId
                message.toFirebaseId = sendingChannel.caregiverFirebaseId
                batch.set(document, message)
            } else {
                appLogger.v(LOG_TAG, "TargetedMessage: Message ${message.messageType}:${message.messageId}:${message.toDeviceIdsTarget}"
                            + " to " + sendingChannel.guid
                            + " does not target caregiver " + sendingChannel.caregiverFirebaseId
                            + " so it will not be sent")
            }
        }
    }

    /**
     * Removing the old listeners first makes this safe to call repeatedly, because
     * startWatchToMessagesFromCaregivers throws while listeners remain.
     */
    fun startListeningToMessages() {
        stopListeningToMessages()
        appLogger.d(LOG_TAG, "PTREF: Start listening tocaregiver messages" )
        startWatchToMessagesFromCaregivers()
    }

    fun stopListeningToMessages() {
        appLogger.d(LOG_TAG, "PTREF: Stop listening to " + mFromCaregiverListeners.size + " caregiver listeners for messages")
        for (listener in mFromCaregiverListeners) {
            listener.remove()
        }
        mFromCaregiverListeners.clear()
        // Stored caregiver settings are cleared along with the listeners; a restart brings them
        // back through the listeners' first snapshots.
        repCaregiverSettings.clearCaregiverSettings()
    }

    fun stopWatchPairingRecordChanges() {
        appLogger.d(LOG_TAG, "PAIR_STATE: stopWatchPairingRecordChanges" )
        // Resetting to null lets the next start register without the already-listening warning.
        mPairingListener?.remove()
        mPairingListener = null
    }

    private fun stopWatchSubscriptionChanges() {
        appLogger.d(LOG_TAG, "stopListeningToSubscriptions")
        mSubscriptionListener?.remove()
        mSubscriptionListener = null
    }

    fun stopWatchDevices() {
        appLogger.d(LOG_TAG, "stopListeningToDevices")
        mDevicesListener?.remove()
        mDevicesListener = null
    }

    //endregion

    //region Chat

    // Store the chat channel url for this patient in the backend and pass it to the chat client
    fun makePatientInfoTable( chatUrl: String ) {
        // Runs on a new IO scope and returns at once. The chat url is handed to the chat
        // repository only after the Firestore write succeeds; on failure it is only logged and
        // reported.
        CoroutineScope(Dispatchers.IO).launch {
            val patientInfoDocument = firestorePatientInfoDocument( repUserInfo.firebaseId )

            val map: HashMap<String, Any> = hashMapOf(
                "group_channel_url" to chatUrl,
                "_patientFirebaseId" to repUserInfo.firebaseId,
                "_timeGenerated" to LocalDateTime.now().toTimestampAtZone(),
            )

            try {
                patientInfoDocument.set(map).await()
                sendBirdChatHelper.setChannelUrl( chatUrl )
                appLogger.d(LOG_TAG, "SBDM: setting open channel url = $chatUrl")
            } catch (e: Exception) {
                appLogger.w(LOG_TAG, "PatientInfo Failed to add to Firebase with error = $e")
                Firebase.crashlytics.recordException(e)
            }
        }
    }
    //endregion Chat

    //region get daily summary records for regular and weekly
    suspend fun retrieveSummaryByDate(): List<DailySummary> {
        // Returns the daily summaries from the pairing whose summary collection holds the most
        // documents for this patient. Absent numeric fields become null, but a document whose step
        // history can't be read as a list of numbers makes the whole call return an empty list.
        val summaries = mutableListOf<DailySummary>()
        val snapshot = findCaregiverGuidDocument()
        return try {
            if (snapshot != null && !snapshot.isEmpty) {
                val getData = snapshot.documents
                appLogger.d(LOG_TAG, "Query for Daily summery doc = $getData")
                for(data in getData) {
                    // A missing step history key gives an empty list. Stored values arrive as
                    // numbers and are narrowed to Int.
                    val dailySummary = DailySummary(
                        timeGenerated = data.getTimestamp("_timeGenerated"),
                        minutesAwayFromHome = data.getLong("locationMinutesSpentAway"),
                        minutesInVehicle = data.getLong("activityTotalVehicleTimeMinutes"),
                        minutesScreenTime = data.getLong("stressScreenUseTotal"),
                        fitnessStepTotalCount = data.getLong("fitnessStepCountTotal"),
                        fitnessRatioTodayStepsToLast30Days = data.getDouble("fitnessRatioTodayStepsToLast30Days"),
                        fitnessStepHistoryByHour = (data.data?.getOrDefault("fitnessStepHistoryByHour", emptyList<Int>()) as List<*>).map { (it as Number).toInt() }
                    )
                    summaries.add(dailySummary)
                }
                summaries
            } else {
                emptyList()
            }
        } catch (e: Exception) {
            appLogger.e(LOG_TAG, "Failed to get daily summaries error = $e")
            emptyList()
        }
    }

    // Find the daily summary query result with the most documents across all pairings
    private suspend fun findCaregiverGuidDocument(): QuerySnapshot? {
        // Queries each pairing's daily summary collection for this patient, skipping pairings
        // whose query throws, then keeps the snapshot with the most documents. Ties keep the
        // earlier one: sizes 3, 5, 5 pick the second. With no pairings, or when all queries fail,
        // null is returned.
        val snapshots = mutableListOf<QuerySnapshot>()
        for(pairingGuid in repPairingInfo.pairingGuids) {
            try {
                val snapshot = firestoreCollectionDailySummary(pairingGuid)
                    .whereEqualTo("_patientFirebaseId", repUserInfo.firebaseId)
                    .get()
                    .await()

                snapshots.add(snapshot)
            } catch (e: Exception) {
                continue
            }
        }
        var biggestSnapshot: QuerySnapshot? = null
        if (snapshots.isNotEmpty()) {
            biggestSnapshot = snapshots.first()
            if (snapshots.size > 1) {
                var max = biggestSnapshot.documents.size
                appLogger.i(LOG_TAG, "Document size: $max")
                for (snapshot in snapshots.drop(1)) {
                    val size = snapshot.documents.size
                    appLogger.i(LOG_TAG, "Document size: $size")
                    if (size > max) {
                        max = size
                        biggestSnapshot = snapshot
                    }
                }
            }
        }
        return biggestSnapshot
    }

    //endregion


    /**
     * Create a partial pairing record for the given caregiver email
     */
    internal suspend fun makePartialPairingRecord(email: String) : PMResult<PairingResult> {
        // The checks run in order: an existing partial pairing for this email is reported before a
        // full one, and in either case nothing is written.
        if (repPairingInfo.isGivenCaregiverPartiallyPaired(email)) {
            return PMResult.success(PairingResult.ALREADY_PAIRED_EMAIL_ONLY)
        }

        if (repPairingInfo.isGivenCaregiverEmailFullyPaired(email)) {
            return PMResult.success(PairingResult.ALREADY_PAIRED_FULLY)
        }

        val pairingRecordToWrite = makePartialPairingRecordClass(email)
        appLogger.d(LOG_TAG, "WPR: before  writePairingRecord" )
        val result = writePairingRecord( pairingRecordToWrite )
        appLogger.d(LOG_TAG, "WPR: writePairingRecord returned $result" )
        return result
    }

    /**
     * Fresh pairing record for this device only. The caregiver id and device name stay blank, and
     * the phone number is always empty because phoneNumber is null. time_updated equals
     * time_generated, and each call draws a new random pairing guid.
     */
    private fun makePartialPairingRecordClass(emailAddress: String): PairingRecord  {
        appLogger.d(LOG_TAG, "createNewRecord when patient firebase id is " + repUserInfo.firebaseId)
        val newPairingRecord = PairingRecord()
        newPairingRecord.apply {
            caregiver_firebase_id = ""
            caregiver_device_name = ""
            caregiver_email = emailAddress
            patient_device_ids = listOf(deviceId)
            patient_firebase_id = repUserInfo.firebaseId
            patient_phone_number = phoneNumber ?: ""
            patient_device_names = listOf(getDeviceName())
            patient_email = repUserInfo.email
            patient_mobile_platform = MobilePlatform.Android
            val timeNow = LocalDateTime.now().toTimestampAtZone()
            time_updated = timeNow
            time_generated = timeNow
            pairing_guid = PairingBase.generateRandomPairingGuid()
        }
        return newPairingRecord
    }

    /**
     * Turn pairing request from caregiver into a pairing record to write to backend
     */
    private suspend fun makePairingRecordFromFromCaregiverPairingRequest(fromCaregiver: PairingRequestFromCaregiver) : PMResult<PairingResult> {

        // NonCancellable keeps the write going even if the caller is cancelled.
        return withContext(Dispatchers.IO + NonCancellable) {
            // On patient side email is irrelevant, we will get email from caregiver
            val pairingRecordToWrite = makePartialPairingRecordClass( "")
            // Reuses the new partial record, including its guid and this device's id, and copies
            // the caregiver's identity from the request, so the written record carries a caregiver
            // firebase id.
            pairingRecordToWrite.apply {

                caregiver_firebase_id = fromCaregiver.caregiver_firebase_id
                caregiver_device_name = fromCaregiver.caregiver_device_name
                caregiver_email = fromCaregiver.caregiver_email
                caregiver_mobile_platform = fromCaregiver.caregiver_mobile_platform
            }
            appLogger.d( LOG_TAG, "WPR: before  writePairingRecord" )
            val result = writePairingRecord( pairingRecordToWrite )
            appLogger.d( LOG_TAG, "WPR: writePairingRecord returned $result" )
            result
        }
    }
    /**
     * Turns a caregiver's pairing request into a pairing. If that caregiver is already fully
     * paired, the request is deleted and ALREADY_PAIRED_FULLY is returned, or RECORD_DELETE_FAILED
     * if deletion fails. A partial pairing to the same email is removed first, then a new record
     * is written. Only on PAIRED_SUCCESSFULLY is the request deleted, and a failed deletion then
     * returns RECORD_DELETE_FAILED although the record exists.
     */
    suspend fun pairUsingPairingRequest(pairingRequest: PairingRequestFromCaregiver): PMResult<PairingResult> {

        // Check - if there is already a pairing to this caregiver, remove the pairing request, return
        if ( repPairingInfo.isGivenCaregiverFirebaseIdFullyPaired( pairingRequest.caregiver_firebase_id )) {
            appLogger.i(LOG_TAG, "Matrix: We have a pairing request from caregiver id: ${pairingRequest.caregiver_firebase_id} email: ${pairingRequest.caregiver_email} "
                        + "while we are already fully paired to that caregiver. Delete the request and return")
            val deleteOK = deleteFromCaregiverPairingRequest( pairingRequest )
            return PMResult(if ( deleteOK.isFailure ) PairingResult.RECORD_DELETE_FAILED else PairingResult.ALREADY_PAIRED_FULLY )
        }

        // If we are re-pairing with the caregiver who has we have partial pairing to, remove the partial pairing
        if ( repPairingInfo.isGivenCaregiverPartiallyPaired(pairingRequest.caregiver_email) ) {
            appLogger.i(LOG_TAG, "Matrix: We have a pairing request from caregiver id: ${pairingRequest.caregiver_firebase_id} email: ${pairingRequest.caregiver_email} "
                               + "while we are already partially  paired to that caregiver. Delete the request and return")

            //  The problem with this is that it does not handle multiple caregivers with same email correctly
            val partialPairingToRemove = repPairingInfo.partiallyPairedPairingRecordList.firstOrNull{
                // Emails are compared ignoring case, so a difference in letter case alone does not
                // prevent a match. Only the first matching record is removed.
                it.caregiver_email.equals(pairingRequest.caregiver_email, ignoreCase = true)
            }

            if ( partialPairingToRemove == null ) {
                appLogger.w( LOG_TAG, "We could not retrieve partial pairing record to be deleted with email ${pairingRequest.caregiver_email}" )
                return PMResult( PairingResult.FAILED )
            }

            // Pairing continues whatever this returns, so a failed removal does not stop the new
            // record from being written.
            removePairingRecordFromPatient( partialPairingToRemove )
        }

        val addedRecord = makePairingRecordFromFromCaregiverPairingRequest( pairingRequest )

        // Any result other than PAIRED_SUCCESSFULLY, including a failed PMResult, is returned as
        // is, and the request is kept.
        if ( addedRecord.getOrNull() != PairingResult.PAIRED_SUCCESSFULLY ) {
            appLogger.d( LOG_TAG,  "Matrix: makePairingRecordFromFromCaregiverPairingRequest failed $addedRecord" )
            return addedRecord
        }

        val deletedRequest = deleteFromCaregiverPairingRequest( pairingRequest )
        val m = if ( deletedRequest.isFailure ) PairingResult.RECORD_DELETE_FAILED else PairingResult.PAIRED_SUCCESSFULLY
        return PMResult( m )
    }

    /**
     * Remove the pairing record and log the unpairing event when it succeeds
     */
    suspend fun removePairingRecordFromPatient(partialPairingRecord: PairingRecord): Boolean {
        // The UnPair event is logged, under this patient's firebase id, only when the record
        // removal reports success.
        val unpair = removePairingRecord( partialPairingRecord )
        if ( unpair ) {
            val hash =  HashMap<String, String>().also {
                it["unpaired_firebase_id"] = repUserInfo.firebaseId
            }
            sendLoggingTableFromPatient( EventType.UnPair, hash )
        }
        return unpair
    }

    /**
     * Loads the pairing request document by id and runs pairUsingPairingRequest on it. A document
     * that can't be turned into a request gives NO_PAIRING_RECORD; a failed read gives FAILED.
     */
    suspend fun makePairingUsingFromCaregiverRequestDocIdAndDeleteRequest(docId: String) : PMResult<PairingResult> =
        withContext(Dispatchers.IO + NonCancellable) {
            val pairingRequest: PMResult<PairingRequestFromCaregiver?> = try {
                //  retrieve the document from FireStore using documentId
                val document = firestoreCollectionPairingRequestsFromCaregiver.document(docId).get().await()
                val retrievedRequest = document.toObject(PairingRequestFromCaregiver::class.java)
                //  and convert to PairingRequestFromCaregiver
                appLogger.d(LOG_TAG, "Found pairing request from firebase with id $retrievedRequest")
                // toObject gives null when the document does not exist, so a missing request ends
                // here.
                if (retrievedRequest == null) {
                    appLogger.w( LOG_TAG, "Matrix: Request is null, returning" )
                    return@withContext PMResult(PairingResult.NO_PAIRING_RECORD)
                }
                PMResult(retrievedRequest)
            } catch (e: Exception) {
                appLogger.w( LOG_TAG,
                    "Could not find pairing request from caregiver with document id $docId, exception:$e"
                )
                PMResult.failure(e)
            }
            if ( !pairingRequest.isSuccess || pairingRequest.getOrNull() == null ) {
                return@withContext PMResult(PairingResult.FAILED)
            }
            withContext(Dispatchers.IO + NonCancellable) {
                pairUsingPairingRequest( pairingRequest.getOrNull()!! )
            }
        }

    /**
     * Points each given pairing record at this device alone, replacing both the device id list and
     * the device name list. Updates run one at a time; the first failure stops the loop, earlier
     * updates stay applied, and false is returned. An empty list returns true.
     */
    suspend fun switchPairingsToCurrentDevice( pairingRecordsForAllDevices: List<PairingRecord> ): Boolean {
        var allOK = false
        return withContext(Dispatchers.IO + NonCancellable) {
            val currentDeviceId = getCurrentDeviceId( context )
            try {
                for (pair in pairingRecordsForAllDevices) {
                    val patientDeviceIds = listOf( currentDeviceId )
                    val patientDeviceName = listOf( getDeviceName() )
                    val updateDict = mapOf(
                        "patient_device_ids" to patientDeviceIds,
                        "patient_device_names" to patientDeviceName
                    )
                    firestoreCollectionPairings.document( pair.pairing_guid).update( updateDict ).await()
                    appLogger.i( LOG_TAG, "Switch Device: Successfully updated pairing record with guid ${pair.pairing_guid} to new device id $currentDeviceId")
                }
                allOK = true
            }
            catch ( e : Exception) {
                appLogger.e( e, LOG_TAG, "Switch Device: Failed to update full pairing records to new device id $currentDeviceId")
            }
            allOK
        }
    }

    suspend fun retrieveChatInfo(): PMResult<String?> {
        // Bridges the Firestore task callbacks into a suspend call. A missing document or field
        // resumes with a successful null, and a failed read resumes with a failure. An exception
        // thrown while starting the read goes to crashInDebug together with a failure result.
        return suspendCoroutine { continuation ->
            try {
                var chanUrl: String? = null
                firestorePatientInfoDocument(repUserInfo.firebaseId).get()
                    .addOnSuccessListener { document ->
                        chanUrl = document.getString("group_channel_url")
                        continuation.resume(PMResult(chanUrl))
                    }
                    .addOnFailureListener { it.printStackTrace(); continuation.resume(PMResult.failure(it)) }
            } catch (e: Exception) {
                val msg = "Exception retrieving chat info from firestore"
                crashInDebug(
                    continuation,
                    e,
                    PMResult.failure<String?>(e),
                    msg
                )
            }
        }
    }

    /**
     * Send an event to the logging table on behalf of this patient
     */
    suspend fun sendLoggingTableFromPatient(eventType: EventType, otherInfo: HashMap<String, String> ): PMResult<Boolean> {
        // Sends with this patient's user info and the cached device id; the caller only adds the
        // event type and extra fields.
        return super.sendLoggingTable( eventType, repUserInfo, deviceId, false, otherInfo )
    }

    /**
     * Always null, so new pairing records store an empty phone number.
     */
    private val phoneNumber: String?
        get() = null

    /**
     * A fixed value is reported to the base class whatever the build.
     */
    override fun getAppBuildType(): String {
        return "release"
    }

    //endregion

    companion object {
        /**
         * Two records are the same caregiver when their caregiver firebase ids match. If this
         * record's id is blank, their caregiver emails are compared exactly instead, letter case
         * included. The choice depends only on the receiver, so a.sameCaregiver(b) and
         * b.sameCaregiver(a) can differ when one id is blank.
         */
        @JvmStatic
        fun PairingRecord.sameCaregiver(other: PairingRecord) = if ( this.caregiver_firebase_id.isNotBlank() ) {
            this.caregiver_firebase_id == other.caregiver_firebase_id
        } else {
            this.caregiver_email == other.caregiver_email
        }

        /**
         * Decides whether a message goes into one channel. With no targets, it goes to every
         * channel. With toPairingGuidTarget set, it goes only to that pairing, whatever the
         * firebase target says. Otherwise it goes where toFirebaseIdTarget equals the channel's
         * caregiver id. A message with only device targets therefore compares an empty firebase
         * target and reaches no channel whose caregiver id is set.
         */
        private fun messageTargetsCaregiver( message: DataMessageBase,
                                             channelGuid: String, caregiverFirebaseIdFromPairing: String) : Boolean {
            // Messages without any (non-blank) target device are candidates for broadcast
            val skipTargetDevice = message.toDeviceIdsTarget.isEmpty() || message.toDeviceIdsTarget.all { it.isBlank() }
            if ( skipTargetDevice && message.toFirebaseIdTarget.isEmpty() && message.toPairingGuidTarget.isEmpty() ) {
                // Broadcast message
                return true
            }
            // Send the message only if pairing GUID matches
            if ( message.toPairingGuidTarget.isNotEmpty() ) {
                // The pairing guid target takes precedence over the firebase id target.
                return message.toPairingGuidTarget == channelGuid
            }

            // Otherwise send the message only if caregiver ID matches
            return message.toFirebaseIdTarget == caregiverFirebaseIdFromPairing
        }
    }

    /**
     * Class to contain a channel between this patient and a particular caregiver
     */
    class SendingChannelInfo( private val channelDocRef: DocumentReference,
                               private val pairingRecordsForChannel: PairingRecordsForChannel ) {

        val caregiverFirebaseId: String get() = pairingRecordsForChannel.caregiverFirebaseId
        /**
         * References are rebuilt from the channel document on every access, and each channel gets
         * its own subcollections.
         */
        val firestoreToPatientMessagesCollection: CollectionReference get() {
            return channelDocRef.collection( "toPatientMessages" )
        }

        val firestoreToCaregiverMessagesCollection: CollectionReference get() {
            return channelDocRef.collection("messages")
        }

        val firestoreDailySummariesMessageCollection: CollectionReference get() {
            return channelDocRef.collection("dailySummaries")
        }

        val guid: String get() = pairingRecordsForChannel.guid
    }

    /**
     * Data for a particular channel : cached values from pairing record anc channel info
     */
    class PairingRecordsForChannel( val guid: String, private val pairingRecords: List<PairingRecord>) {
        /**
         * Resolved through BackendHelperBase's inject helper on first use.
         */
        private val appPreferences:  AppPreferences by BackendHelperBase.inject()

        /**
         * Get caregiver firebase id from the first pairing record
         */
        val caregiverFirebaseId: String get() {
            // Debug builds throw if the records sharing this guid name different caregivers; other
            // builds return the first record's id. An empty record list throws when indexed.
            if (appPreferences.isDebugBuildType()) {
                if (pairingRecords.distinctBy{it.caregiver_firebase_id}.size >=2 ) {
                    throw IllegalStateException("Pairing record values should have the same caregiver Firebase iD")
                }
            }
            return pairingRecords[0].caregiver_firebase_id
        }
    }

    /**
     * Captures the channels at construction, building them eagerly: one SendingChannelInfo per
     * pairing record in the chosen list. Only fully paired records are used when onlyFullyPaired
     * is set; otherwise all records, partial ones included. Two records with the same guid produce
     * two channels for that guid.
     */
    class SendingChannels( backendHelper: BackendHelper, repPairingInfo: RepPairingInfo, onlyFullyPaired: Boolean = false) {
        val sendingChannels: List<SendingChannelInfo> = (if ( onlyFullyPaired )
            repPairingInfo.pairedPairingRecordList
        else
            repPairingInfo.allPairingRecordList
            ).map { it.pairing_guid }.map {
            // findChannelsForGuid supplies every record for the guid, which
            // PairingRecordsForChannel uses to get the caregiver id.
            val pairingRecordsForChannel = PairingRecordsForChannel( it, repPairingInfo.findChannelsForGuid( it ))
            SendingChannelInfo( backendHelper.firestoreUserChannelDoc( it),  pairingRecordsForChannel )
        }
    }
}
