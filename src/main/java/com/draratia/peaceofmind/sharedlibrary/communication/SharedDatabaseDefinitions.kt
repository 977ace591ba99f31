package com.draratia.peaceofmind.sharedlibrary.communication

/**
 *
 * This class provide constants used to communication with the Firestore database
 */
object SharedDatabaseDefinitions {

    // To Patient messages
    const val FIRESTORE_COLLECTION_CHANNELS: String = "channels"

    // Devices subcollection/document for storing devices paired with this patient, and for storing the caregiver device
    // for sending messages to.
    const val FIRESTORE_CHANNEL_DEVICES_COLLECTION_PATH: String = "devices"
    /**
     * This token key has no leading underscore, unlike the id and time keys stored beside it in
     * the devices document.
     */
    const val FIRESTORE_DEVICES_CAREGIVER_CLOUD_TOKEN_KEY: String = "caregiver_cloud_messaging_token"
    /**
     * This is the same string as the caregiver id keys in pairings, pairing requests,
     * subscriptions, settings and daily summaries, so one field name identifies the caregiver in
     * every collection. Renaming it here alone breaks that match.
     */
    const val FIRESTORE_DEVICES_CAREIVER_ID_KEY: String = "_caregiverFirebaseId"
    const val FIRESTORE_DEVICES_CAREGIVER_TIME_GENERATED_KEY: String = "_timeGenerated"

    // Patient information subcollection/document
    const val FIRESTORE_COLLECTION_PATIENT_INFO: String = "patient"
    const val FIRESTORE_PATIENT_INFO_GROUP_CHANNEL_URL: String = "group_channel_url"


    // Pairings collection
    const val FIRESTORE_COLLECTION_PAIRINGS: String = "pairings"
    const val FIRESTORE_PAIRINGS_CAREGIVER_FIREBASE_KEY: String = "_caregiverFirebaseId"
    const val FIRESTORE_PAIRINGS_TIME_GENERATED_KEY: String = "_timeGenerated"
    const val FIRESTORE_PAIRINGS_PATIENT_FIREBASE_KEY: String = "_patientFirebaseId"
    /**
     * This has the same value as FIRESTORE_PAIRINGS_TIME_GENERATED_KEY, so both constants name one
     * field in a pairings document. Writing both in one update keeps only one value, and changing
     * either string alone splits the field in two.
     */
    const val FIRESTORE_PAIRINGS_PATIENT_TIME_GENERATED_KEY: String = "_timeGenerated"

    // subcollection Versions
    const val FIRESTORE_COLLECTION_VERSIONS: String = "versions"
    const val FIRESTORE_PAIRINGS_VERSION_KEY: String = "pairing_version"

    // versions documents v4...
    const val FIRESTORE_DATABASE_VERSION: Int = 4
    /**
     * Version documents are named prefix + FIRESTORE_DATABASE_VERSION + suffix, so "v" + 4 + ""
     * gives "v4". Changing the prefix or suffix renames every version document looked up this way.
     */
    const val FIRESTORE_DOCUMENT_VERSION_PREFIX: String = "v"
    const val FIRESTORE_DOCUMENT_VERSION_SUFFIX: String = ""

    const val FIRESTORE_PAIRINGS_PATIENT_DEVICE_IDS_KEY: String = "patient_device_ids"

    // List of names of devices associated with the documents pointed to by patient_device_ids
    const val FIRESTORE_PAIRINGS_PATIENT_DEVICE_NAMES_KEY: String = "patient_device_names"
    /**
     * The patient and caregiver platforms are kept under separate keys, so each side of a pairing
     * records its own platform.
     */
    const val FIRESTORE_PAIRINGS_PATIENT_MOBILE_PLATFORM_KEY: String = "patient_mobile_platform"
    const val FIRESTORE_PAIRINGS_CAREGIVER_MOBILE_PLATFORM_KEY: String = "caregiver_mobile_platform"
    const val FIRESTORE_PAIRINGS_CAREGIVER_DEVICE_NAME_KEY: String = "caregiver_device_name"
    const val FIRESTORE_PAIRINGS_MANUALLY_DISABLED_KEY: String = "manually_disabled"
    const val FIRESTORE_PAIRINGS_NEW_RECORD: String = "new_record"
    const val FIRESTORE_PAIRINGS_PATIENT_EMAIL_KEY: String = "patient_email"
    const val FIRESTORE_PAIRINGS_CAREGIVER_EMAIL_KEY: String = "caregiver_email"
    const val FIRESTORE_PAIRINGS_PATIENT_PHONE_NUMBER_KEY: String = "patient_phone_number"
    /**
     * "_timeUpdated" is a separate field from "_timeGenerated". Updating a pairing can set it
     * without touching the creation time.
     */
    const val FIRESTORE_PAIRINGS_TIME_UPDATED_KEY: String = "_timeUpdated"
    const val FIRESTORE_PAIRINGS_PAIRING_GUID: String = "pairing_guid"

    // If the caregiver should not get status updates.  This will be set when
    // the caregiver has opted not to receive daily updates
    const val FIRESTORE_PAIRINGS_GETTING_DAILY_UPDATES: String = "getting_daily_updates"

    // Using for forcing subscription level for tests
    const val FIRESTORE_PAIRINGS_FORCE_SUBSCRIBED_LEVEL_KEY: String = "forced_subscribed_level"

    // Pairing requests collections
    const val FIRESTORE_COLLECTION_PAIRING_REQUESTS: String = "pairing_requests"
    /**
     * These are the same values as the pairings patient email and phone keys. A field read from a
     * request can therefore be written into a pairing under the same name.
     */
    const val FIRESTORE_PAIRING_REQUEST_PATIENT_EMAIL_KEY: String = "patient_email"
    const val FIRESTORE_PAIRING_REQUEST_PATIENT_PHONE_NUMBER_KEY: String = "patient_phone_number"
    /**
     * The value is the plural "patient_device_ids", the same field name the pairings collection
     * uses. It does not follow the singular "patient_device_name" used for the device name below.
     */
    const val FIRESTORE_PAIRING_REQUEST_PATIENT_DEVICE_ID_KEY: String = "patient_device_ids"
    const val FIRESTORE_PAIRING_REQUEST_PATIENT_DEVICE_NAME_KEY: String = "patient_device_name"
    const val FIRESTORE_PAIRING_REQUEST_PATIENT_FIREBASE_KEY: String = "_patientFirebaseId"
    const val FIRESTORE_PAIRING_REQUEST_TIME_GENERATED_KEY: String = "_timeGenerated"
    /**
     * This is the same "new_record" string as FIRESTORE_PAIRINGS_NEW_RECORD, so the flag has one
     * name in both collections.
     */
    const val FIRESTORE_PAIRING_REQUEST_NEW_RECORD: String = "new_record"

    // Pairing requests from caregiver collections
    const val FIRESTORE_COLLECTION_PAIRING_REQUESTS_FROM_CAREGIVER: String = "pairing_requests_from_caregiver"
    const val FIRESTORE_PAIRING_REQUEST_FROM_CAREGIVER_CAREGIVER_EMAIL_KEY: String = "caregiver_email"
    const val FIRESTORE_PAIRING_REQUEST_FROM_CAREGIVER_PATIENT_EMAIL_KEY: String = "patient_email"
    const val FIRESTORE_PAIRING_REQUEST_FROM_CAREGIVER_CAREGIVER_DEVICE_ID_KEY: String = "caregiver_device_id"
    const val FIRESTORE_PAIRING_REQUEST_FROM_CAREGIVER_CAREGIVER_DEVICE_NAME_KEY: String = "caregiver_device_name"
    const val FIRESTORE_PAIRING_REQUEST_FROM_CAREGIVER_CAREGIVER_FIREBASE_KEY: String = "_caregiverFirebaseId"
    const val FIRESTORE_PAIRING_REQUEST_FROM_CAREGIVER_CAREGIVER_MOBILE_PLATFORM: String = "caregiver_mobile_platform"
    const val FIRESTORE_PAIRING_REQUEST_FROM_CAREGIVER_TIME_GENERATED_KEY: String = "_timeGenerated"

    // Subscriptions to monitor a patient
    const val FIRESTORE_COLLECTION_SUBSCRIPTIONS: String = "subscriptions"

    const val FIRESTORE_SUBSCRIPTION_PATIENT_FIREBASE_ID: String = "_patientFirebaseId"
    const val FIRESTORE_SUBSCRIPTION_CAREGIVER_FIREBASE_ID: String = "_caregiverFirebaseId"

    /**
     * These subscription fields use camelCase without a leading underscore, unlike the firebase id
     * keys above them. The exact spelling must be copied, not inferred from the other keys.
     */
    const val FIRESTORE_SUBSCRIPTION_PURCHASE_TOKEN_KEY: String = "purchaseToken"
    const val FIRESTORE_SUBSCRIPTION_EXPIRATION_DATE_KEY: String = "expirationDate"
    const val FIRESTORE_SUBSCRIPTION_TYPE_KEY: String = "subscriptionType"
    const val FIRESTORE_SUBSCRIPTION_UPDATE_DATE_KEY: String = "subscriptionUpdatedDate"

    // Collections for storing messages
    // Patient messages are stored in messages and caregiver messages stored in toPatientMessages
    // making it easier to remove all patient messages from the system if they leave, and fewer likely to
    // forget to remove the caregiver messages
    const val FIRESTORE_TO_CAREGIVER_MESSAGES_PATH: String = "messages"
    const val FIRESTORE_TO_PATIENT_MESSAGES_PATH: String = "toPatientMessages"

    // Message fields and field names
    // For Caregiver and Caregiver collection messages
    const val FIRESTORE_FIELD_MESSAGE_TYPE: String = "_messageType"
    const val FIRESTORE_FIELD_IMPORTANCE: String = "_importance"
    /**
     * The single-id and list fields differ only by the trailing "s". They are separate fields, so
     * a query on one finds nothing written to the other.
     */
    const val FIRESTORE_FIELD_TO_FIREBASE_ID: String = "_toFirebaseId"
    const val FIRESTORE_FIELD_TO_FIREBASE_IDS: String = "_toFirebaseIds"
    const val FIRESTORE_FIELD_FROM_FIREBASE_ID: String = "_fromFirebaseId"
    const val FIRESTORE_FIELD_FORCE_NOTIFICATIONS: String = "_forceNotification"
    const val FIRESTORE_MESSAGE_KEY_MESSAGE_VERSION: String = "_messageVersion"
    const val FIRESTORE_MESSAGE_KEY_MESSAGE_ID: String = "_messageId"
    const val FIRESTORE_MESSAGE_KEY_TIME_GENERATED: String = "_timeGenerated"
    const val FIRESTORE_MESSAGE_KEY_TO_DEVICE_IDS: String = "_toDeviceIds"
    const val FIRESTORE_MESSAGE_KEY_FROM_DEVICE_ID: String = "_fromDeviceId"
    const val FIRESTORE_MESSAGE_KEY_TIME_SENT: String = "_timeSent"
    const val FIRESTORE_GENERAL_PATIENT_FIREBASE_ID: String = "_patientFirebaseId"
    private const val FIRESTORE_GENERAL_CAREGIVER_FIREBASE_ID: String = "_caregiverFirebaseId"

    // *************************************************************************
    // Daily summary database constants

    // Note, daily summaries are keyed by date and caregiver planID entered on the caregiver's phone.  The key has them formatted like
    // <CAREGIVERPLANID_DATE>
    // example 7 digit planID
    //  1234567_20190929
    const val FIRESTORE_DAILY_SUMMARIES_PATH: String = "dailySummaries"

    /**
     * These keys use the same strings as the pairings keys, so documents in both collections carry
     * the patient and caregiver ids under one field name.
     */
    const val FIRESTORE_DAILY_SUMMARIES_PATIENT_FIREBASE_KEY: String = "_patientFirebaseId"
    const val FIRESTORE_DAILY_SUMMARIES_CAREGIVER_FIREBASE_KEY: String = "_caregiverFirebaseId"

    const val FIRESTORE_DAILY_SUMMARIES_CAREGIVER_TIME_GENERATED: String = "_timeGenerated"

    // Screen use
    // screen use total field for information from Android's UsageStatsManager android.app.AppOpsManager.MODE_ALLOWED
    const val FIRESTORE_DAILY_SUMMARIES_SCREEN_USE_TOTAL_FIELD: String = "stressScreenUseTotal"

    // Screen transition field for information from StressScreenMonitorIntentService on computing transition time
    const val FIRESTORE_DAILY_SUMMARIES_SCREEN_TRANSITION_FIELD: String = "stressScreenTransitionTotal"

    // google location fields, NEVER CHANGE THESE FIELD NAMES WITHOUT REVIEWING ANDROID AND IOS CODE THAT USES THEM
    const val FIRESTORE_DAILY_SUMMARIES_MINUTES_AWAY_FROM_HOME: String = "locationMinutesSpentAway"
    const val FIRESTORE_DAILY_SUMMARIES_NUMBER_OF_EPISODES: String = "locationChangeNumberOfEpisodes"
    // Sleep fields, NEVER CHANGE THESE FIELD NAMES WITHOUT REVIEWING ANDROID AND IOS CODE THAT USES THEM
    const val FIRESTORE_DAILY_SUMMARIES_SLEEP_NIGHT_ACTIVITY_EPISODES: String = "sleepNightActivityEpisodes"
    const val FIRESTORE_DAILY_SUMMARIES_SLEEP_ESTIMATED_DURATION: String = "sleepEstimatedSleepDuration"

    // Fitness fields, NEVER CHANGE THESE FIELD NAMES WITHOUT REVIEWING ANDROID AND IOS CODE THAT USES THEM
    const val FIRESTORE_DAILY_SUMMARIES_FITNESS_STEP_TOTAL: String = "fitnessStepCountTotal"
    const val FIRESTORE_DAILY_SUMMARIES_FITNESS_STEP_HISTORY_BY_HOUR: String = "fitnessStepHistoryByHour"
    const val FIRESTORE_DAILY_SUMMARIES_FITNESS_TODAY_STEPS_RATIO: String = "fitnessRatioTodayStepsToLast30Days"

    // Time spent in vehicles and motion based activity
    const val FIRESTORE_DAILY_SUMMARIES_ACTIVITY_IN_VEHICLE_SPENT_MINUTES = "activityTotalVehicleTimeMinutes"

    // *************************************************************************
    // Database caregiver keys for notification settings
    // Settings path to store configuration messages for caregivers. There will be subcollections within this collection:
    // messageSettings/messageConfigs
    // messageSettings/notificationSettings
    // messageSettings/globalSettings
    const val FIRESTORE_SETTING_PATH: String = "settings"

    // Collection or documents for each message type, the document name match the name from MessageTypes
    const val FIRESTORE_SETTING_CONFIGURATIONS: String = "messageConfigs"

    // keys for various settings
    const val FIRESTORE_SETTING_PATIENT_FIREBASE_ID: String = "_patientFirebaseId"
    const val FIRESTORE_SETTING_CAREGIVER_FIREBASE_ID: String = "_caregiverFirebaseId"
    /**
     * The leading underscore marks this as one of the id-style keys, kept apart from the
     * per-message "shouldSend" flag.
     */
    const val FIRESTORE_SETTING_ALL_NOTIFICATIONS_ARE_ENABLED: String = "_shouldSendAllNotifications"

    const val FIRESTORE_NOTIFICATION_SETTING_DOCUMENT: String = "notificationSettings"

    // General settings to all or most patients
    // general settings for alerting caregivers of falls
    const val FIRESTORE_SETTING_FALL_INTENSITY: String = "fallIntensity"

    // general settings for alerting caregivers to the night motion
    const val FIRESTORE_SETTING_NIGHT_RIGHT_THUMB: String = "nightMotionRightThumbValue"
    const val FIRESTORE_SETTING_NIGHT_LEFT_THUMB: String = "nightMotionLeftThumbValue"

    // Rows within the messageConfigs collection
    // creating new message types requires creating data that is returned by getNotificationSettingsMap in NotificationSettings
    const val FIRESTORE_SETTING_SHOULD_SEND_NOtIFICAIONS: String = "shouldSend"
    /**
     * This is a separate key from shouldSend, so the two flags are stored and read independently
     * in each messageConfigs row.
     */
    const val FIRESTORE_SETTING_NOTIFICATION_ENTITLED: String = "isEntitled"

    // To Caregiver logging and To patient Logging fields
    // NEVER CHANGE THESE FIELD NAMES WITHOUT REVIEWING ANDROID AND IOS CODE THAT USES THEM
    const val FIRESTORE_COLLECTION_LOGGING_TABLE: String = "logging_table"
    const val FIRESTORE_LOGGING_DEVICE_ID: String = "device_id"
    const val FIRESTORE_LOGGING_DATE: String = "date_time"
    const val FIRESTORE_LOGGING_EVENT_TYPE: String = "event_type"
    const val FIRESTORE_LOGGING_SUBSCRIPTION_DEVICE_ID: String = "subscription_device_id"
    const val FIRESTORE_LOGGING_SUBSCRIPTION_CHANGE_LEVEL: String = "subscription_change_level"
    /**
     * Names in this table mix leading underscores ("_source", "_email") with plain ones
     * ("firebase_id"). Firestore field names must match exactly, so a near spelling writes a new
     * field instead of the expected one.
     */
    const val FIRESTORE_LOGGING_SOURCE : String = "_source"
    const val FIRESTORE_LOGGING_EMAIL : String = "_email"
    const val FIRESTORE_LOGGING_FIREBASE_ID : String = "firebase_id"
    const val FIRESTORE_LOGGING_UNPAIRED_FIREBASE_ID: String = "unpaired_firebase_id"
    const val FIRESTORE_LOGGING_SIGN_IN_SUCCEED: String = "operation_succeed"

    // To patient messages, patient email
    const val FIRESTORE_KEY_PATIENT_EMAIL: String = "patientEmail"
}
