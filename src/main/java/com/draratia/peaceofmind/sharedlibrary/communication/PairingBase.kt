/*
 * Holds the Firestore-mapped records for a pairing request from a patient and for a pairing
 * between a patient and a caregiver. Each property carries @PropertyName on its getter and setter,
 * so the stored field names can differ from the Kotlin names. Each class has a no-arg constructor
 * so Firestore can rebuild it from a stored document. Helper methods are marked @Exclude so
 * Firestore does not write them as fields. The outer companion creates pairing guids and checks
 * them by their "P:" prefix and length.
 */
package com.draratia.peaceofmind.sharedlibrary.communication

import com.draratia.peaceofmind.sharedlibrary.repository.SubscriptionLevel
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import java.util.UUID

class PairingBase {

    /**
     * The single property patient_device_id is stored under the plural key "patient_device_ids".
     * toString leaves out the phone number.
     */
    class PairingRequestRecord (
            @get:PropertyName("_patientFirebaseId") @set:PropertyName("_patientFirebaseId")  var patient_firebase_id: String,
            @get:PropertyName("patient_device_ids") @set:PropertyName("patient_device_ids")   var patient_device_id: String,
            @get:PropertyName("patient_device_name") @set:PropertyName("patient_device_name")  var patient_device_name: String,
            @get:PropertyName("patient_phone_number") @set:PropertyName("patient_phone_number")  var patient_phone_number: String,
            @get:PropertyName("patient_email") @set:PropertyName("patient_email")  var patient_email: String,
            @get:PropertyName("_timeGenerated") @set:PropertyName("_timeGenerated")   var time_generated: Timestamp?
        ){
        /**
         * Firestore's reflective mapping needs a public no-arg constructor. This one fills every
         * string with "" and leaves the timestamp null.
         */
        @Suppress("unused")
        constructor(): this("","", "", "", "", null)
        override fun toString(): String {
            return "PairingRequestRecord(" +
                    "patient_firebase_id='$patient_firebase_id', " +
                    "patient_device_id='$patient_device_id', " +
                    "patient_device_name='$patient_device_name', " +
                    "patient_email='$patient_email', " +
                    "time_generated=$time_generated)"
        }
    }


    /**
     * Default values are used when a constructor call omits these arguments. A new record starts
     * at the free subscription level, with new_record true and the current PAIRING_VERSION.
     */
    class PairingRecord (
            @get:PropertyName("pairing_guid") @set:PropertyName("pairing_guid")        var pairing_guid: String,
            @get:PropertyName("_patientFirebaseId") @set:PropertyName("_patientFirebaseId")  var patient_firebase_id: String,
            @get:PropertyName("patient_device_ids") @set:PropertyName("patient_device_ids")   var patient_device_ids: List<String>,
            @get:PropertyName("patient_device_names") @set:PropertyName("patient_device_names") var patient_device_names: List<String>,
            @get:PropertyName("patient_phone_number") @set:PropertyName("patient_phone_number")  var patient_phone_number: String,
            @get:PropertyName("patient_email") @set:PropertyName("patient_email")  var patient_email: String,

            @get:PropertyName("_caregiverFirebaseId") @set:PropertyName("_caregiverFirebaseId")  var caregiver_firebase_id: String,
            @get:PropertyName("caregiver_device_name") @set:PropertyName("caregiver_device_name")   var caregiver_device_name: String,
            @get:PropertyName("caregiver_email") @set:PropertyName("caregiver_email")  var caregiver_email: String,

            @get:PropertyName("patient_mobile_platform") @set:PropertyName("patient_mobile_platform")  var patient_mobile_platform: MobilePlatform,
            @get:PropertyName("caregiver_mobile_platform") @set:PropertyName("caregiver_mobile_platform")  var caregiver_mobile_platform: MobilePlatform,

            @get:PropertyName("getting_daily_updates")  val getting_daily_updates: Boolean,
            @get:PropertyName("manually_disabled") @set:PropertyName("manually_disabled")  var manually_disabled: Boolean?,
            @get:PropertyName("forced_subscribed_level") @set:PropertyName("forced_subscribed_level")  var forced_subscribed_level: String = SUBSCRIPTION_MEMBERSHIP_FREE,

            @get:PropertyName("_timeGenerated") @set:PropertyName("_timeGenerated")       var time_generated: Timestamp? = null,
            @get:PropertyName("_timeUpdated") @set:PropertyName("_timeUpdated")         var time_updated: Timestamp? = null,
            @get:PropertyName("new_record") @set:PropertyName("new_record")           var new_record: Boolean = true,
            @get:PropertyName("pairing_version") @set:PropertyName("pairing_version")      var pairing_version: Int = PAIRING_VERSION
        ){
            // Passes true for getting_daily_updates and null for manually_disabled. The forced
            // level, both timestamps, new_record and pairing_version keep their defaults.
            @Suppress("unused")
            constructor():
                this("", "", listOf(), listOf(), "", "",
                    "", "", "",
                    MobilePlatform.Unknown, MobilePlatform.Unknown, true, null)


            // Returns true when the caregiver id has at least one non-whitespace character. An id
            // of "" or "   " counts as not paired.
            @Exclude
            fun isPaired(): Boolean { return !caregiver_firebase_id.isNullOrBlank() }

            // For any caregiver id this returns the opposite of isPaired. For example, "   " gives
            // isPaired false and isPartiallyPaired true.
            @Exclude
            fun isPartiallyPaired(): Boolean { return caregiver_firebase_id.isBlank() }

            @Exclude
            fun _getForcedSubscriptionLevel() : SubscriptionLevel {
                // valueOf throws for any name that is not an enum constant, such as "" or a
                // misspelled level. The catch then returns membership_free, so callers always get
                // a usable level.
                return try{ SubscriptionLevel.valueOf(forced_subscribed_level) }
                       catch(e: Exception) { SubscriptionLevel.membership_free }
            }
            @Exclude
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                // Also returns false when other is null, or when it is a subclass or any other
                // type.
                if (javaClass != other?.javaClass) return false
                other as PairingRecord
                // Equality uses only these seven fields. Device names, phone number, patient
                // email, platforms, timestamps, new_record and pairing_version are ignored.
                if (pairing_guid != other.pairing_guid) return false
                if (patient_firebase_id != other.patient_firebase_id) return false
                // List equality depends on order, so the same ids in a different order make the
                // records unequal.
                if (patient_device_ids != other.patient_device_ids) return false
                if (caregiver_firebase_id != other.caregiver_firebase_id) return false
                if (caregiver_email != other.caregiver_email) return false
                if (manually_disabled != other.manually_disabled) return false
                if (forced_subscribed_level != other.forced_subscribed_level) return false
                return true
            }

            @Exclude
            override fun hashCode(): Int {
                // Hashes a subset of the fields that equals compares. Records that are equal
                // therefore always get the same hash.
                var result = pairing_guid.hashCode()
                result = 31 * result + patient_firebase_id.hashCode()
                result = 31 * result + caregiver_firebase_id.hashCode()
                result = 31 * result + caregiver_email.hashCode()
                return result
            }

            @Exclude
            override fun toString(): String {
                // Prints the patient email, phone number, platforms, new_record and version
                // nowhere in this string.
                return "PairingRecord(pairing_guid='$pairing_guid', patient_firebase_id='$patient_firebase_id', " +
                        "patient_device_ids=$patient_device_ids, " +
                        "patient_device_names=$patient_device_names, " +
                        "caregiver_firebase_id='$caregiver_firebase_id', " +
                        "caregiver_device_name='$caregiver_device_name', " +
                        "caregiver_email=$caregiver_email, " +
                        "manually_disabled=$manually_disabled, " +
                        "forced_subscribed_level=$forced_subscribed_level, " +
                        "time_generated=$time_generated, " +
                        "time_updated=$time_updated)"
            }

            @Exclude
            fun toShortString(): String {
                // Starts with the isPaired result, so a log line shows the pairing state before
                // the ids.
                return "PairingRecord(" +
                        "isPaired='${this.isPaired()}' " +
                        "caregiver_firebase_id='$caregiver_firebase_id', " +
                        "patient_firebase_id='$patient_firebase_id', " +
                        "caregiver_email=$caregiver_email, " +
                        "patient_email=$patient_email, " +
                        "pairing_guid='$pairing_guid'"
            }

            companion object {
            @Exclude
            fun pairingSubjectsDifferent(first: PairingRecord?, second: PairingRecord?): Boolean {
                // Two null records count as not different. A null on only one side counts as
                // different. Otherwise only guid, caregiver id and
                // patient id are compared.
                if (first == null && second == null) { return false }
                if ((first == null && second != null) || (first != null && second == null)) { return true }
                // Both records are non-null once the two checks above have passed, so these !!
                // operators cannot throw.
                if (first!!.pairing_guid != second!!.pairing_guid
                        || first.caregiver_firebase_id != second.caregiver_firebase_id
                        || first.patient_firebase_id != second.patient_firebase_id) {
                    return true
                }

                return false
            }
        }
    }

    companion object
    {
        // Must equal the length of PAIRING_RECORD_GUID_PREFIX, because pairingGuidValid adds it to
        // the UUID length.
        private const val PAIRING_SEPARATOR_LENGTH = 2; // "P:".count()
        const val PAIRING_VERSION = 1;
        private const val SUBSCRIPTION_MEMBERSHIP_FREE = "membership_free"

        // The text form of a UUID always has 36 characters, so this evaluates to 38. It is
        // computed once, on first use.
        private val uuidLengthPlusPrefix: Int by lazy { UUID.randomUUID().toString().count() + PAIRING_SEPARATOR_LENGTH }
        private const val PAIRING_REQUEST_GUID_PREFIX = "PRq" + ":"
        const val PAIRING_RECORD_GUID_PREFIX  = "P" + ":"

        // Produces "P:" followed by 36 UUID characters, for 38 characters in total, which passes
        // pairingGuidValid.
        fun generateRandomPairingGuid() : String { return PAIRING_RECORD_GUID_PREFIX + UUID.randomUUID().toString() }
        // Checks only the leading "P:". Whatever follows the prefix is not examined.
        fun pairingGuidHasPrefix(codeWithPrefix: String) : Boolean { return codeWithPrefix.startsWith(PAIRING_RECORD_GUID_PREFIX) }
        // Prepends the prefix even when it is already there, so an already-prefixed guid would
        // become "P:P:...".
        fun addPrefixToParingGuid(guid: String) : String { return PAIRING_RECORD_GUID_PREFIX + guid }
        // Checks length only. Any 38-character string passes, a bare UUID (36) fails, and "PRq:"
        // plus a UUID (40) fails.
        fun pairingGuidValid(guid: String) : Boolean { return guid.count() == uuidLengthPlusPrefix }
    }
}
