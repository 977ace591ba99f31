/*
 * Keeps the patient's in-memory list of caregiver pairing records and publishes copies of it to
 * LiveData observers. Records arrive either as a full replacement from backend updates or one at a
 * time right after a pairing is created. Each write checks that no caregiver email is both fully
 * and partially paired, then posts a snapshot. A full replacement also derives the forced
 * subscription level and pushes it into the subscription collection. The writers and the list
 * getters lock on the instance monitor, and queries filter fresh copies by pairing state, guid,
 * caregiver id or email.
 */
package com.draratia.peaceofmind.patient.repositories

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.draratia.peaceofmind.patient.backend.BackendHelper
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase
import com.draratia.peaceofmind.sharedlibrary.communication.PairingBase.PairingRecord
import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.draratia.peaceofmind.sharedlibrary.utils.AppLogger
import com.draratia.peaceofmind.sharedlibrary.utils.formatAsString
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RepPairingInfo(
    private val appLogger: AppLogger,
    private val backendHelper: BackendHelper,
    private val repSubscriptionCollection: RepSubscriptionCollectionPatient
) : KoinComponent {

    /**
     * Becomes true only after setPairingRecords completes; adding a just-created record leaves it
     * unchanged, and setInitialState resets it.
     */
    var hasLoadedData = false
        private set

    private val _pairingRecordList: ArrayList<PairingBase.PairingRecord> = arrayListOf()
    private val context: Context by inject<Context>()

    /**
     * Starts as an empty list, because the getter below has no backing field and reads
     * _pairingRecordList, which is already initialized.
     */
    @get:Synchronized
    val allPairingRecordLiveData = MutableLiveData(allPairingRecordList)
    /**
     * Each read returns a new copy, so callers can iterate it while writers change the backing
     * list.
     */
    @get:Synchronized
    val allPairingRecordList: List<PairingRecord> get() = _pairingRecordList.toList()

    @get:Synchronized
    val pairedPairingRecordList : List<PairingRecord> get() = _pairingRecordList.filter {it.isPaired()}

    @get:Synchronized
    val partiallyPairedPairingRecordList: List<PairingRecord> get() = _pairingRecordList.filter {it.isPartiallyPaired()}


    @Synchronized
    fun setPairingRecords(records: List<PairingBase.PairingRecord>) {
        appLogger.v(LOG_TAG, "Set pairing records to ${records.formatAsString()}")
        // Replaces rather than merges, so a record added by setJustCreatedPairingRecord survives
        // only if the backend list also contains it.
        _pairingRecordList.clear()
        _pairingRecordList.addAll(records)
        appLogger.d(LOG_TAG, "PairingTest: we get all pairing records from firebase update with count = ${records.size}")
        // If this check throws, the list has already been replaced, but the flag, LiveData and
        // subscription level are left as they were.
        checkForPartialAndPairedMatching()
        hasLoadedData = true

        allPairingRecordLiveData.postValue(_pairingRecordList.toList())

        // An empty list gives null and falls back to membership_free; otherwise the highest level
        // under SubscriptionLevel's ordering wins, so one record forcing a higher level beats two
        // at free.
        val level = records.map{it._getForcedSubscriptionLevel()}.maxOrNull()
        repSubscriptionCollection.forcedSubscriptionLevel = level ?: SubscriptionLevel.membership_free
        appLogger.d(LOG_TAG, "Setting forced subscription level to ${repSubscriptionCollection.forcedSubscriptionLevel}")
    }

    @Synchronized
    fun setJustCreatedPairingRecord(record: PairingRecord) {
        appLogger.d(
            LOG_TAG,
            "PairingTest: adding new pairing to list of Pairings before we will get all from firestore"
        )
        // No duplicate check is made here; the next full replacement from the backend overwrites
        // the list.
        _pairingRecordList.add(record)
        checkForPartialAndPairedMatching()
        allPairingRecordLiveData.postValue(_pairingRecordList.toList())
    }

    // A caregiver email must not appear in both a full and a partial pairing
    private fun checkForPartialAndPairedMatching() {
        // Emails are compared case-sensitively here, unlike the ignoreCase checks further down.
        // The exception propagates to whichever setter called this method.
        pairedPairingRecordList.forEach { pairedRecord ->
            val duplicate = partiallyPairedPairingRecordList.lastOrNull {
                it.caregiver_email == pairedRecord.caregiver_email
            }

            if (null != duplicate) {
                val e =
                    IllegalStateException("Duplicate Pairing, we have full and partial pairing on same Caregiver email")
                appLogger.e(e, LOG_TAG, "Duplicate Pairing, we have full and partial pairing on same Caregiver email")
                Firebase.crashlytics.recordException(e)
                throw e
            }
        }
    }

    /**
     * Several records can share a guid, as findChannelsForGuid shows, so duplicates are removed.
     */
    val pairingGuids: List<String>
        get() = allPairingRecordList.map { pairingRecord -> pairingRecord.pairing_guid }.distinct()

    /**
     * Returns true only for exactly one match. Two or more matches are logged as errors and
     * reported to Crashlytics, while zero matches only log a warning.
     */
    private fun validateSingleRecord(records: List<*>, description: String): Boolean {
        if (1 < records.size) {
            val msg = "There should be one pairing record with given $description. We have " +
                    "${records.size}, first two ${records[0]} and  ${records[1]}"
            val e = IllegalStateException(msg)
            appLogger.e(e, LOG_TAG, msg)
            Firebase.crashlytics.recordException(e)
            return false
        } else if (records.isEmpty()) {
            val msg ="We received a could not look up caregiver $description in ${allPairingRecordList.size}" +
                    " pairing records. This could happen when the record is deleted offline"
            appLogger.w(LOG_TAG, msg)
            return false
        }
        return true
    }

    /**
     * Returns null on zero or multiple matches; single() cannot throw here because validation
     * guarantees exactly one element.
     */
    fun getPairingGuidByCaregiverId(caregiverFirebaseId: String): String? {
        val records = allPairingRecordList
            .filter {pairingRecord -> pairingRecord.caregiver_firebase_id == caregiverFirebaseId}
            .map { pairingRecord -> pairingRecord.pairing_guid }
        return if (validateSingleRecord(records, "for give caregiver firebase id $caregiverFirebaseId")) {
            records.single()
        } else {
            null
        }
    }

    @Suppress("unused")
    fun getPairingRecordForCaregiverEmail(caregiverEmail: String): PairingBase.PairingRecord? {
        val records = allPairingRecordList.filter {pairingRecord ->
            pairingRecord.caregiver_email == caregiverEmail
        }

        // Matches the email exactly, so an address that differs only in case is not found.
        return if (validateSingleRecord(records, "for given caregiver email $caregiverEmail")) {
            records.single()
        } else {
            null
        }
    }

    fun hasAnyFullyPairedCaregiver(): Boolean {
        return 0 < pairedPairingRecordList.size
    }

    fun hasAnyPartiallyPairedCaregiver(): Boolean {
        return 0 < partiallyPairedPairingRecordList.size
    }

    fun hasAnyCaregivers(): Boolean {
        return allPairingRecordList.isNotEmpty()
    }

    @Suppress("unused")
    fun allPairingRecordCount(): Int {
        return allPairingRecordList.size
    }
    @Suppress("unused")
    fun fullyPairedPairingRecordCount(): Int = pairedPairingRecordList.size

    @Synchronized
    fun clearAllPairings() {
        appLogger.v(LOG_TAG,"Clear pairings called")
        _pairingRecordList.clear()
        allPairingRecordLiveData.postValue(listOf())
    }

    fun startWatchingBackendChanges() {
        backendHelper.startWatchPairingRecordChanges()
    }

    fun stopWatchingServerChanges() {
        backendHelper.stopWatchPairingRecordChanges()
    }

    /**
     * The counts and the list come from separate locked reads, so under concurrent writes they may
     * describe different states.
     */
    override fun toString(): String {
        return "RepPairingInfo with ${allPairingRecordCount()} total records and ${fullyPairedPairingRecordCount()} paired records\n" +
                allPairingRecordList.joinToString("; ") { pairingRecord ->
                    pairingRecord.toShortString()
                }
    }

    /**
     * Returns every record that shares the guid, or an empty list when none match.
     */
    fun findChannelsForGuid(guid: String): List<PairingBase.PairingRecord> {
        return allPairingRecordList.filter { pairing ->
            pairing.pairing_guid == guid
        }
    }

    fun isGivenCaregiverPartiallyPaired(email: String): Boolean {
        return partiallyPairedPairingRecordList.any { record ->
            record.caregiver_email.equals(email, ignoreCase = true)
        }
    }

    fun isGivenCaregiverEmailFullyPaired(email: String): Boolean {
        return pairedPairingRecordList.any{record ->
            record.caregiver_email.equals(email, ignoreCase = true)
        }
    }

    fun isGivenCaregiverFirebaseIdFullyPaired(caregiverFirebaseId: String): Boolean {
        return pairedPairingRecordList.any { record ->
            record.caregiver_firebase_id == caregiverFirebaseId
        }
    }

    /**
     * The clear and the flag reset are two separate steps, so a concurrent setPairingRecords can
     * run between them.
     */
    fun setInitialState(){
        clearAllPairings()
        hasLoadedData = false
    }
}
