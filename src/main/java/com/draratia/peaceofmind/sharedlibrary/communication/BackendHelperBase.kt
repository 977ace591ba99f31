/*
 * Maps the app's Firestore layout and runs pairing, subscription and event-logging operations
 * against it. Lazy references chain from a root collection to one version document, whose id comes
 * from a padded version number plus the subclass's build type. Per-feature collections and
 * per-pairing channel subcollections hang under that document, so every read and write stays
 * inside one version. Most suspend writers switch to Dispatchers.IO with NonCancellable, catch
 * Firestore failures and return Boolean or PMResult. One pairing-request snapshot listener is held
 * in a field, and its results feed the injected pairing-request repository.
 */
package com.draratia.peaceofmind.sharedlibrary.communication

import android.os.Build
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase.PairingRecord
import com.draratia.peaceofmind.sharedlibrary.repository.RepPairingRequestInfo
import com.draratia.peaceofmind.sharedlibrary.repository.RepSubscriptionInfo
import com.draratia.peaceofmind.sharedlibrary.repository.RepUserInfo
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionInfoData
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.PMAnalyticsHelper
import com.draratia.peaceofmind.sharedlibrary.utils.PMResult
import com.draratia.peaceofmind.sharedlibrary.utils.capitalize
import com.draratia.peaceofmind.sharedlibrary.utils.getLOG_TAG
import com.draratia.peaceofmind.sharedlibrary.utils.reportExceptionWithText
import com.draratia.peaceofmind.sharedlibrary.utils.toTimestampAtZone
import com.draratia.peaceofmind.sharedlibrary.utils.toZonedDateTime
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.MetadataChanges
import com.google.firebase.firestore.WriteBatch
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZonedDateTime

/**
 * Backend helper class presents the abstraction of the backed (FireStore) structure
 * It provides abstraction to backend operations, such as pairing request, creating pairing records,
 * writing to logging_table, changing flags, monitoring properties changes and even retrieving messages.
 * It abstracts our backend storage structure implementation details (collection, documents names etc)
 */
abstract class BackendHelperBase : IBackendWatches, KoinComponent {

    /**
     * Holds at most one live pairing-request listener; startWatchCaregiverPairingRequests removes
     * any existing one before storing a new one, and stopWatchCaregiverPairingRequests removes it
     * and resets this to null.
     */
    private var mPairingRequestListener: ListenerRegistration? = null

    /**
     * Koin resolves both repositories lazily on first use, so a Koin definition must exist before
     * any method touches them; the listener callback writes its request list into
     * repPairingRequestInfo.
     */
    private val repPairingRequestInfo: RepPairingRequestInfo by inject()
    private val repUserInfo: RepUserInfo by inject()

    /**
     * all the "shortcuts" to different element and branches of the backend data structure
     */

    /**
     * Root node of the FireStore structure
     */
    protected val firestoreCollectionRoot: CollectionReference by lazy {
        // Resolved once on first access; every other collection and document reference in the
        // class is built on top of this root.
        createFirestoreCollectionRootRef()
    }

    /**
     * Returns firebase version folder: prefix v, the zero padded version, the build type and the suffix
     */
    protected fun getFirebaseVersionString(): String {
        // With the literal "4" padded to four digits, the id reads "v0004_", then the build type,
        // then the suffix; a build type of "debug" gives "v0004_debug" plus the suffix.
        val fbBuildSuffix = getAppBuildType()
        return "v" + "4".padStart(4, '0') + "_" + fbBuildSuffix + getSuffix()
    }

    private fun getSuffix(): String {
        var buildSuffix = ""
        if (buildSuffix.isNotBlank()) {
            buildSuffix = ":"
        }
        return buildSuffix
    }

    /**
     * Supplied by each subclass, so builds that return different values read and write separate
     * version documents and never see each other's data.
     */
    protected abstract fun getAppBuildType(): String

    /**
     * Every feature collection below is a subcollection of this document, so a change to the
     * version string moves all of them together.
     */
    protected val firestoreVersionDocument: DocumentReference by lazy {
        firestoreCollectionRoot.document(getFirebaseVersionString())
    }

    /**
     * the collection stores user channels
     */
    protected val firestoreCollectionChannels: CollectionReference by lazy {
        firestoreVersionDocument.collection("channels")
    }

    protected val firestoreCollectionLoggingTables: CollectionReference by lazy {
        firestoreVersionDocument.collection("logging_table")
    }

    /**
     * Stores requests from caregivers
     */
    protected val firestoreCollectionPairingRequestsFromCaregiver: CollectionReference by lazy {
        firestoreVersionDocument.collection("pairing_requests_from_caregiver")
    }

    /**
     * Stores pairing records
     */
    protected val firestoreCollectionPairings: CollectionReference by lazy {
        firestoreVersionDocument.collection("pairings")
    }

    /**
     * the collection stores device records
     */
    protected val firestoreCollectionDevices: CollectionReference by lazy {
        firestoreVersionDocument.collection("devices")
    }

    /**
     * Exposing getter for mFirebaseStore
     * Returns a new write batch that can be used to perform multiple writes as a single atomic
     * operation.
     */
    protected fun getFirestoreBatch(): WriteBatch = mFirebaseStore.batch()

    /**
     * Access firestore document for given pairing guid
     */
    protected fun firestorePairingsDocument(guid: String): DocumentReference = firestoreCollectionPairings.document(guid)

    /**
     * the collection stores subscriptions records
     */
    protected val firestoreCollectionSubscriptions: CollectionReference by lazy {
        firestoreVersionDocument.collection("subscriptions")
    }

    protected val firestoreCollectionPatientInfo: CollectionReference by lazy {
        firestoreVersionDocument.collection("patient")
    }

    /**
     * The pairing guid is the channel document id, so messages, daily summaries, settings and
     * toPatientMessages for one pairing all share that parent.
     */
    protected fun firestoreUserChannelDoc(pairingGuid: String): DocumentReference {
        return firestoreCollectionChannels.document(pairingGuid)
    }

    protected fun firestoreCollectionMessages(pairingGuid: String): CollectionReference {
        return firestoreUserChannelDoc(pairingGuid).collection("messages")
    }

    protected fun firestoreCollectionDailySummary(pairingGuid: String): CollectionReference {
        return firestoreUserChannelDoc(pairingGuid).collection("dailySummaries")
    }

    protected fun firestoreLoggingTableDoc(): DocumentReference =
            firestoreCollectionLoggingTables.document()

    protected fun firestoreToCaregiverMessagesCollection(pairingGuid: String): CollectionReference =
            firestoreUserChannelDoc(pairingGuid).collection("toPatientMessages")

    protected fun firestorePatientInfoDocument(patientInfoKey: String): DocumentReference =
        firestoreCollectionPatientInfo.document(patientInfoKey)

    protected fun firestoreCollectionSettings(pairingGuid: String): CollectionReference =
            firestoreUserChannelDoc(pairingGuid).collection("settings")

    /**
     * Notification settings live in a fixed document id inside the pairing's settings
     * subcollection, so there is one such document per pairing.
     */
    protected fun firestoreNotificationSettingDoc(pairingGuid: String): DocumentReference =
            firestoreCollectionSettings(pairingGuid).document("notificationSettings")


    /**
     * Companion members are shared by every subclass instance, so all helpers use one Firestore
     * instance, one logger and one analytics helper.
     */
    companion object : KoinComponent {

        internal val appLogger : AppLogger by inject()

        /**
         * Returns an instance of Firestore for writing to the database.
         */
        internal fun getFireStore(): FirebaseFirestore {
            // Firestore only accepts new settings before the instance is first used, which is why
            // mFirebaseStore calls this once, lazily, and code reaches the database through that
            // cached value.
            val firebaseStore = FirebaseFirestore.getInstance()
            val firestoreSettings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .setSslEnabled(true)
                .build()
            firebaseStore.firestoreSettings = firestoreSettings

            return firebaseStore
        }

        // The first access anywhere builds and configures the instance; getFirestoreBatch and any
        // other use of mFirebaseStore rely on that configured instance.
        internal val mFirebaseStore: FirebaseFirestore by lazy {
            getFireStore()
        }

        /**
         * Returns a readable device name built from manufacturer and model
         */
        fun getDeviceName(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL

            // Some devices repeat the manufacturer inside the model, so only the model is used
            // then; manufacturer "acme" with model "acme x1" yields the capitalized model, while
            // model "x1" yields the capitalized "acme" followed by " x1".
            return if (model.startsWith(manufacturer)) {
                model.capitalize()
            } else {
                manufacturer.capitalize() + " " + model
            }
        }

        private val pmAnalyticsHelper: PMAnalyticsHelper by inject()

    }

    /**
     * @param documentSnapshot - snapshot retrieved from Firebase
     * @param repSubscriptionInfo - local repository instance
     */
    protected fun processSubscriptionRecordChange(documentSnapshot: DocumentSnapshot, repSubscriptionInfo: RepSubscriptionInfo) = with(repSubscriptionInfo) {
        // Inside with(repSubscriptionInfo), subscriptionInfo and subscriptionLevel refer to the
        // repository's properties, so a parsed record updates the repository in place; the
        // function returns true only when parsing produced a record and false otherwise, leaving
        // the repository untouched.
        var retVal = false
        readSubscriptionInfoFromSnapshot(documentSnapshot)?.let {
            subscriptionInfo = it
            subscriptionLevel = it.subscriptionLevelFromRecord
            retVal = true

            // The analytics event is logged only after the repository is updated, so its text
            // carries the newly set level.
            pmAnalyticsHelper.apply {
                logEvent(EventType.Subscription.name, "SubscriptionLevel set to $subscriptionLevel BackendHelperBase")
            }

        }
        retVal
    }

    /**
     * For a given snapshot read if from the subscription record and returns definition
     */
    fun readSubscriptionInfoFromSnapshot(documentSnapshot: DocumentSnapshot): SubscriptionInfoData? {
        // 0. read expiration date, we skip all the operations if expiration date is not given
        val expiresTimestamp = documentSnapshot.getTimestamp("expirationDate") ?: run {
            // A record without expirationDate is logged to both Crashlytics and the app logger and
            // yields null, before any of the asserted reads below run.
            Firebase.crashlytics.log("processSubscriptionRecordChange: No expiration date, snapshot: $documentSnapshot data:{${documentSnapshot.data}")
            appLogger.e(getLOG_TAG(this), "processSubscriptionRecordChange: No expiration date, snapshot: $documentSnapshot data:{${documentSnapshot.data}")
            return null
        }
        val expirationDate: ZonedDateTime = expiresTimestamp.toZonedDateTime()

        // Once an expiration date exists, subscriptionUpdatedDate, purchaseToken and both firebase
        // id fields are treated as mandatory; if any is missing, the !! throws a
        // NullPointerException to the caller instead of returning null.
        val lastValidationTimestamp = documentSnapshot.getTimestamp("subscriptionUpdatedDate")!!.toZonedDateTime()

        val purchaseToken = documentSnapshot.getString("purchaseToken")!!

        val caregiverFirebaseId = documentSnapshot.getString("_caregiverFirebaseId")!!
        val patientFirebaseId = documentSnapshot.getString("_patientFirebaseId")!!

        val subscriptionSku: String? = documentSnapshot.getString("subscriptionType")
        // A missing or empty subscriptionType, or a SKU that getBySku rejects by throwing, leaves
        // the level null; in both cases the function returns null below, so no
        // SubscriptionInfoData is built without a level.
        val subscriptionLevel: SubscriptionLevel? = if (!subscriptionSku.isNullOrEmpty()) {
            appLogger.d(getLOG_TAG(this), "Found subscription record $subscriptionSku")
            try {
                val level = SubscriptionLevel.getBySku(subscriptionSku)
                level
            } catch (e: Exception) {
                appLogger.e(e, getLOG_TAG(this), "Illegal subscription level, assuming free")
                null
            }
        } else {
            appLogger.d(getLOG_TAG(this), "No subscription record, assuming membership_free")
            null
        }
        appLogger.i(getLOG_TAG(this), "Subscription level set to $subscriptionLevel")
        subscriptionLevel?.let {

            return SubscriptionInfoData(patientFirebaseId,caregiverFirebaseId,expirationDate, purchaseToken, lastValidationTimestamp, subscriptionLevel)
        } ?: return null
    }

    /**
     * The pairing guid is used directly as the Firestore document id, so a pairing record can be
     * addressed by guid with document(guid) as well as by querying its pairing_guid field.
     */
    protected fun makePairingsDocumentGuid(newPairingRecord: PairingRecord): String {
        return newPairingRecord.pairing_guid
    }

    /**
     * NonCancellable lets the update finish even if the caller's scope is cancelled; Firestore's
     * update fails on a missing document, so an unknown guid ends in the catch block and returns
     * false.
     */
    suspend fun setPairingRecordNewFlag(pairingRecordGuid: String, isNew: Boolean): Boolean = withContext(Dispatchers.IO + NonCancellable) {
        try {
            firestoreCollectionPairings.document(pairingRecordGuid).update(mapOf("new_record" to isNew)).await()
            appLogger.i(getLOG_TAG(this), "Successfully updated pairing record with guid $pairingRecordGuid to new flag value $isNew")
        } catch (e: Exception) {
            appLogger.e(e, getLOG_TAG(this), "Failed to update full pairing record with guid $pairingRecordGuid  to new flag value $isNew")
            return@withContext false
        }
        return@withContext true
    }

    /**
     * Every request document that matches the caregiver id and patient email is updated; zero
     * matches still returns true, and a failure part-way leaves the earlier documents already
     * updated while returning false.
     */
    suspend fun setPairingRequestRecordNewFlag(pairingRequest: PairingRequestFromCaregiver, isNew: Boolean): Boolean = withContext(Dispatchers.IO + NonCancellable) {
        try {
            val task = firestoreCollectionPairingRequestsFromCaregiver.whereEqualTo("_caregiverFirebaseId", pairingRequest.caregiver_firebase_id)
                .whereEqualTo("_caregiverFirebaseId", pairingRequest.caregiver_firebase_id)
                .whereEqualTo("patient_email", pairingRequest.patient_email)
                .get()
            val result = task.await()
            val updateMap = mapOf("new_record" to isNew)
            // The updates run one after another, each awaited before the next starts.
            result.documents.forEach { it.reference.update(updateMap).await() }
            appLogger.i(getLOG_TAG(this), "Successfully updated ${result.documents.size} pairing requests to new flag value $isNew")
        } catch (e: Exception) {
            appLogger.e(e, getLOG_TAG(this), "Failed to update pairing request records new flags")

            // Only the wrapped cause goes to Crashlytics; an exception without a cause is just
            // logged locally.
            e.cause?.let {
                Firebase.crashlytics.recordException(it)
            }
            return@withContext false
        }
        return@withContext true
    }

    /**
     * This runs on the caller's dispatcher without NonCancellable; set replaces any existing
     * document with the same guid instead of merging into it.
     */
    protected suspend fun writePairingRecord(pairingRecord: PairingRecord): PMResult<PairingResult> {
        try {
            val newDocumentGuid = makePairingsDocumentGuid(pairingRecord)
            appLogger.d(getLOG_TAG(this), "WPR: firestoreCollectionPairings.document(newDocumentGuid).set(pairingRecord) called")
            // Awaiting here means a failed write returns a failure result before the success is
            // logged.
            firestoreCollectionPairings.document(newDocumentGuid).set(pairingRecord).await()
        } catch (e: Exception) {
            appLogger.e(getLOG_TAG(this), "WPR: Exception ${e.cause}")
            return PMResult.failure(e)
        }
        return try {
            appLogger.d(getLOG_TAG(this), "WPR: Pairing record created with ${pairingRecord.pairing_guid}")
            return PMResult(PairingResult.PAIRED_SUCCESSFULLY)
        } catch (e: Exception) {
            appLogger.e(getLOG_TAG(this), "WPR: Exception ${e.cause}")
            return PMResult.failure(e)
        }
    }

    /**
     * The deletion matches only the first entry of patient_device_ids, so the record must list at
     * least one device; the Boolean reflects whether the lookup and delete finished without
     * failure, not the Boolean value inside the result.
     */
    protected suspend fun removePairingRecord(pairingInfo: PairingRecord): Boolean {
        return withContext(Dispatchers.IO + NonCancellable) {
            // Let's try to remove the whole record
            val recordToDelete = deletePairingRecord(pairingInfo.pairing_guid, pairingInfo.caregiver_firebase_id, pairingInfo.patient_firebase_id, pairingInfo.patient_device_ids[0])
            if (recordToDelete.isSuccess) {
                appLogger.i(getLOG_TAG(this), "PAIR_STATE: Unpairing succeeded to deleted the whole record")
            } else {
                appLogger.e(recordToDelete.exceptionOrNull(), getLOG_TAG(this), "PAIR_STATE: Unpairing failed to delete the whole record")
            }
            recordToDelete.isSuccess
        }
    }

    /**
     * Updates given "full" pairing record to "partial"
     * @param pairingInfo - pairing record we want to update
     * @return true if we have been able to successfully update the pairing record to be partial
     */
    suspend fun convertPairingRecordToPartial(pairingInfo: PairingRecord): Boolean {
        return withContext(Dispatchers.IO + NonCancellable) {
            try {
                // The document and its guid stay in place; only the caregiver id and caregiver
                // device name are blanked, which is what makes the record partial.
                val updateKeys = mapOf<String, Any>("_caregiverFirebaseId" to "", "caregiver_device_name" to "")
                firestoreCollectionPairings.document(pairingInfo.pairing_guid).update(updateKeys).await()
                appLogger.i(getLOG_TAG(this), "Successfully converted full pairing record with guid ${pairingInfo.pairing_guid} to partial")
            } catch (e: Exception) {
                appLogger.e(e, getLOG_TAG(this), "Failed to convert full pairing record with guid ${pairingInfo.pairing_guid} to partial")
                return@withContext false
            }
            return@withContext true
        }
    }

    /**
     * The query failing is not caught here, so its exception reaches the caller of
     * removePairingRecord.
     */
    private suspend fun deletePairingRecord(code: String, caregiverFirebaseId: String, patientFirebaseId: String, patientDeviceId: String): PMResult<Boolean> {
        appLogger.d(getLOG_TAG(this),
                "Delete pairing record called with guid $code, caregiverID $caregiverFirebaseId, patientId $patientFirebaseId, patientDevice $patientDeviceId")
        return withContext(Dispatchers.IO + NonCancellable) {
            // query for our pairing record info
            val results = firestoreCollectionPairings.whereEqualTo("pairing_guid", code)
                .whereEqualTo("_caregiverFirebaseId", caregiverFirebaseId)
                .whereEqualTo("_patientFirebaseId", patientFirebaseId)
                .whereArrayContains("patient_device_ids", patientDeviceId)
                .get().await()

            // All four criteria must match, so a record whose guid matches but whose caregiver,
            // patient or device differs is reported as not present rather than deleted.
            if (results.documents.isEmpty()) {
                appLogger.w(getLOG_TAG(this), "The record is not there to delete")
                return@withContext PMResult(false)
            }

            // Exactly one match is the expected case; its delete failure comes back as
            // PMResult.failure, while success is PMResult(true).
            if (results.documents.size == 1) {
                val gotcha = results.documents[0]
                return@withContext try {
                    gotcha.reference.delete().await()
                    PMResult(true)
                } catch (e: Exception) {
                    // A failed delete is reported as a failure carrying the exception.
                    PMResult.failure(e)
                }
            }

            // error throws IllegalStateException, which leaves withContext and propagates to the
            // caller rather than being wrapped in a PMResult.
            error("We should not have more then one pairing record in firestore for given device id and pairing guid, instead we got ${results.documents.size}")
        }
    }

    /**
     * Deletes pairing request record from caregiver
     */
    suspend fun deleteFromCaregiverPairingRequest(fromCaregiverRequest: PairingRequestFromCaregiver): PMResult<Boolean> {
        return withContext(Dispatchers.IO + NonCancellable) {

            // The lookup yields a reference, null for no match, or a failure for duplicates or a
            // query error; only a single matching reference goes on to deletion.
            val foundDoc: PMResult<DocumentReference?> = try {
                val result = firestoreCollectionPairingRequestsFromCaregiver
                    .whereEqualTo("_caregiverFirebaseId", fromCaregiverRequest.caregiver_firebase_id)
                    .whereEqualTo("patient_email", fromCaregiverRequest.patient_email).get()
                    .await().documents
                when (result.size) {
                    0 -> {
                        appLogger.w(
                            getLOG_TAG(this),
                            "Matrix: No Partial pairing request record with patientEmail ${fromCaregiverRequest.patient_email}, caregiver firebase id ${repUserInfo.firebaseId}")
                        PMResult<DocumentReference?>(null)
                    }
                    1 -> {
                        appLogger.v(getLOG_TAG(this), "Successfully got the from caregiver pairing request record with patientEmail ${fromCaregiverRequest.patient_email}, caregiver firebase id ${fromCaregiverRequest.caregiver_firebase_id}")
                        PMResult(result.single().reference)
                    }
                    else -> {
                        val errorMessage = "There is more than one from caregiver pairing request record for patientEmail ${fromCaregiverRequest.patient_email}, caregiver firebase id ${fromCaregiverRequest.caregiver_firebase_id}"
                        val exception = IllegalStateException(errorMessage)
                        appLogger.e(exception, getLOG_TAG(this), errorMessage)
                        Firebase.crashlytics.recordException(exception)
                        // Duplicate request records are logged, recorded in Crashlytics and turned
                        // into a failure, so none of them is deleted.
                        PMResult.failure(IllegalStateException(errorMessage))
                    }
                }

            } catch (e: Exception) {
                appLogger.e(e, getLOG_TAG(this), "Failed to delete pairing request")

                e.cause?.let {
                    Firebase.crashlytics.recordException(it)
                }
                PMResult.failure(e)
            }

            // No match, duplicates and a failed query all end as PMResult(false) here, so the
            // caller sees the same value for each; only the delete step itself can return a
            // failure result.
            if (foundDoc.isSuccess && foundDoc.getOrNull() != null) {
                val success = deleteGivenFromCaregiverDoc(foundDoc.getOrNull()!!)
                return@withContext success
            } else {
                return@withContext PMResult(false)
            }
        }
    }

    /**
     * Shares the error path of the other deleters: it logs, records the cause in Crashlytics if
     * there is one, and wraps the exception in a failure.
     */
    private suspend fun deleteGivenFromCaregiverDoc(doc: DocumentReference): PMResult<Boolean> {
        try {
            doc.delete().await()
        } catch (e: Exception) {
            appLogger.e(e, getLOG_TAG(this), "Failed to delete pairing request")

            e.cause?.let {
                Firebase.crashlytics.recordException(it)
            }
            return PMResult.failure(e)
        }
        return PMResult(true)
    }

    suspend fun sendLoggingTable(cEventType: EventType, userInfo: RepUserInfo, deviceID: String, fromCaregiver: Boolean,
                         otherInfo: HashMap<String, String>): PMResult<Boolean> {
        return withContext(Dispatchers.IO + NonCancellable) {
            // A logged-out user is reported through reportExceptionWithText and the event is not
            // sent, and the result is a plain false rather than a failure.
            if (!userInfo.isLoggedIn()) {
                val reason = "We are not logged in when in sendLoggingTableFromCaregiver"
                reportExceptionWithText(Firebase, null, reason, getLOG_TAG(this))
                return@withContext PMResult(false)
            }

            // A fresh auto-id document is created for each call, so every event becomes its own
            // row in logging_table.
            val loggingTableDoc = firestoreLoggingTableDoc()

            val currentDateTime = LocalDateTime.now()
            // The time is taken from LocalDateTime.now() and converted with toTimestampAtZone
            // before storage; _source records which side sent the event.
            val loggingTableMap = hashMapOf<String, Any?>(
                    "firebase_id" to userInfo.firebaseId,
                    "device_id" to deviceID,
                    "date_time" to currentDateTime.toTimestampAtZone(),
                    "_source" to if (fromCaregiver) InfoSource.Caregiver else InfoSource.Patient,
                    "_email" to userInfo.email,
                    "event_type" to cEventType)
            // otherInfo is merged after the standard keys, so a matching key replaces them;
            // passing "device_id" in otherInfo overrides the deviceID argument.
            loggingTableMap.putAll(otherInfo)
            appLogger.d(getLOG_TAG(this), "LoggingTableMap Contains $loggingTableMap")
            return@withContext try {
                // set is awaited, so a rejected write reaches the outer catch and becomes a
                // failure result instead of a logged success.
                loggingTableDoc.set(loggingTableMap).await()
                try {
                    appLogger.d(getLOG_TAG(this), "Logging Table added to firebase")
                    PMResult(true)
                } catch (e: Exception) {
                    reportExceptionWithText(Firebase, e, "Failed to send the important event log to FireStore", getLOG_TAG(this))
                    PMResult.failure(e)
                }
            } catch (e: Exception) {
                reportExceptionWithText(Firebase, e, "Failed to send the important event log to FireStore", getLOG_TAG(this))
                PMResult.failure(e)
            }
        }
    }

    /**
     * searchByCaregiverEmail chooses the field to match, caregiver_email or patient_email, so the
     * same watcher serves either side of a pairing request.
     */
    protected fun startWatchCaregiverPairingRequests(email: String, searchByCaregiverEmail: Boolean) {
        appLogger.d(getLOG_TAG(this), "Matrix: startWatchCaregiverPairingRequests start listening to pairing requests from caregiver changes")

        // Only one listener is kept, so calling this again replaces the earlier subscription
        // rather than adding a second one.
        if (mPairingRequestListener != null) {
            appLogger.i(getLOG_TAG(this), "Matrix: startWatchCaregiverPairingRequests called while we are already listening")
            stopWatchCaregiverPairingRequests()
        }

        // Listen for changes within the filtered collection
        mPairingRequestListener = firestoreCollectionPairingRequestsFromCaregiver
            .whereEqualTo(if (searchByCaregiverEmail) "caregiver_email" else "patient_email", email)
            .addSnapshotListener(MetadataChanges.EXCLUDE) { snapshot, e ->
                if (snapshot != null && !snapshot.isEmpty) {
                    // Each document is mapped to PairingRequestFromCaregiver with !!, and the
                    // whole repository list is replaced on every snapshot, not merged.
                    val list: List<PairingRequestFromCaregiver> = snapshot.documents.map {
                        it.toObject(PairingRequestFromCaregiver::class.java)!!
                    }
                    repPairingRequestInfo.pairingRequestList = list.toMutableList()
                    appLogger.d(getLOG_TAG(this), "Matrix: Retrieved list of ${list.size} pending pairing requests "
                            + "from caregiver to patients ${list.joinToString { pairingRequestFromCaregiver -> pairingRequestFromCaregiver.describePairingRequest() }}")
                } else if (e == null) {
                    // An empty result with no error clears the repository; an error keeps the
                    // previous list and is only logged.
                    repPairingRequestInfo.clear()
                    appLogger.d(getLOG_TAG(this), "Matrix: No pairing request")
                } else {
                    appLogger.e(e, getLOG_TAG(this), "Matrix: Error listening to pairing request changes")
                }
            }
    }

    /**
     * Removing the listener stops further repository updates; with no listener held, the call only
     * logs and resets the field.
     */
    protected fun stopWatchCaregiverPairingRequests() {
        appLogger.d(getLOG_TAG(this), "PAIR_STATE: stopWatchCaregiverPairingRequests")
        // Stops listening to changes
        mPairingRequestListener?.remove()
        mPairingRequestListener = null
    }
}
