package com.draratia.peaceofmind.sharedlibrary.messages

import com.draratia.peaceofmind.sharedlibrary.utils.toTimestampAtZone
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

import java.util.UUID

import org.threeten.bp.LocalDateTime

/**
 * Common header for every data message. Header fields use underscore-prefixed names in both
 * Firestore and Gson, which keeps them apart from subclass payload names.
 */
abstract class DataMessageBase {

    // ------------------------------  Message contents First ------------------------------------------------

    // ===== Cached messageType, computed on first use =====
    @Exclude
    private var messageTypeCached: MessageType? = null

    // the messageType is calculated from the class; setting it has no effect
    @get:PropertyName("_messageType")
    @get:SerializedName("_messageType")
    @set:PropertyName("_messageType")
    @set:SerializedName("_messageType")
    var messageType: MessageType
        get() {
            // Always derived from the runtime class, so each subclass reports its own type. A
            // stored "_messageType" value is dropped on read.
            return retrieveMessageType()
        }
        set(value) {}

    /**
     * Create a message with all of its header fields set
     */
    constructor(
        messageVersion: Int,
        timeGenerated: LocalDateTime,
        timeSent: LocalDateTime,
        fromFirebaseId: String,
        fromDeviceId: String,
        toFirebaseId: String,
        messageId: String,
        forceNotification: Boolean,
        urgency: Urgency,
    ) {
        this.messageVersion = messageVersion
        // Header times are held as Firestore Timestamps, converted here from LocalDateTime.
        this.timeGenerated = timeGenerated.toTimestampAtZone()
        this.timeSent = timeSent.toTimestampAtZone()
        this.fromFirebaseId = fromFirebaseId
        this.fromDeviceId = fromDeviceId
        this.toFirebaseId = toFirebaseId
        this.messageId = messageId
        this.forceNotification = forceNotification
        this.urgency = urgency
    }

    /**
     * Default constructor so Firestore can use this class as a POJO
     */
    constructor() {
        // Firestore calls this before filling fields, so these values remain only where the stored
        // document has none. timeSent starts null.
        messageVersion = 1 // current version of the message format
        timeGenerated = LocalDateTime.now().toTimestampAtZone()
        timeSent = null

        // generate a unique message id
        val uuid: String = UUID.randomUUID().toString()
        // Keeps 16 of the 36 UUID characters: 8 hex, hyphen, 4 hex, hyphen, then the version digit
        // and one more hex digit. That gives 13 random hex digits, or 52 bits.
        messageId = uuid.substring(0,16)

    }

    // ===== timeGenerated  =====
    @PropertyName("_timeGenerated")
    @SerializedName("_timeGenerated")
    @JvmField
    var timeGenerated: Timestamp? = null

    // ===== timeSent  =====
    @PropertyName("_timeSent")
    @SerializedName("_timeSent")
    @JvmField
    var timeSent: Timestamp? = null

    // ===== forceNotification =====
    @PropertyName("_forceNotification")
    @SerializedName("_forceNotification")
    @JvmField
    var forceNotification: Boolean = false

    // ===== importance =====
    @PropertyName("_importance")
    @SerializedName("_importance")
    @JvmField
    var importance: Importance = Importance.Normal

    // ===== urgency =====
    @PropertyName("_urgency")
    @SerializedName("_urgency")
    @JvmField
    var urgency: Urgency = Urgency.Normal

    // =====  messageVersion =====
    @PropertyName("_messageVersion")
    @SerializedName("_messageVersion")
    @JvmField
    var messageVersion: Int = 1 // current version of the message format

    // ===== fromFirebaseId =====
    @PropertyName("_fromFirebaseId")
    @SerializedName("_fromFirebaseId")
    @JvmField
    var fromFirebaseId: String = ""

    // ===== fromDeviceId =====
    @PropertyName("_fromDeviceId")
    @SerializedName("_fromDeviceId")
    @JvmField
    var fromDeviceId: String = ""

    // ===== toFirebaseId =====
    @PropertyName("_toFirebaseId")
    @SerializedName("_toFirebaseId")
    @JvmField
    var toFirebaseId: String = ""

    // ===== messageId of the sending device =====
    @PropertyName("_messageId")
    @SerializedName("_messageId")
    @JvmField
    var messageId: String = ""

    // ===== toFirebaseId(not stored in Firestore) =====
    // if set will send id to only this FirebaseId, empty for all
    @get:Exclude
    @set:Exclude
    var toFirebaseIdTarget: String = ""

    // ===== toPairingGuid (not stored in Firestore) =====
    // if set will send id to only this Pairinguid, empty for all
    @get:Exclude
    @set:Exclude
    var toPairingGuidTarget: String = ""

    // ===== ToDeviceIds(not stored in Firestore) =====
    // if set will send id to only these DeviceIds, empty for all
    @get:Exclude
    @set:Exclude
    var toDeviceIdsTarget: MutableList<String> = mutableListOf()


    // ---------------------------- Methods --------------------------------------------

    // ===== Get the messageType from the message =====
    @Exclude
    private fun retrieveMessageType(): MessageType {
        // The type is looked up once per instance and then reused; the cache is not shared between
        // objects.
        if (messageTypeCached == null) {
            messageTypeCached = MessageType._getMessageTypeByClass(this::class)

        }
        return messageTypeCached!!
    }

    /**
     * Derived from urgency and never stored; only SendNow counts as immediate.
     */
    @Exclude
    fun sendImmediately(): Boolean {
        return (urgency == Urgency.SendNow)
    }

}
