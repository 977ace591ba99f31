package com.draratia.peaceofmind.sharedlibrary.messages_from_caregiver

import kotlin.reflect.KClass

/**
 * Kinds of commands a caregiver sends to the patient, each mapped to the class it is read into.
 * The names are stored under "_messageType" and read back with valueOf.
 */
enum class CaregiverMessageType(val handler: KClass<*>) {
    // the caregiver asks for fresh data now
    PullToRefreshMessage(ToPatientMessagePullToRefresh::class),

    // the caregiver changed the night hours of a pairing
    SettingsMessageType(ToPatientMessageSettings::class)
}
