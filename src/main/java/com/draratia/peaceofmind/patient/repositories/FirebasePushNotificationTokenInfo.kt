package com.draratia.peaceofmind.patient.repositories

/**
 * Push notification token of one caregiver device, read from the backend's devices collection
 */
data class FirebasePushNotificationTokenInfo(
    val caregiverFirebaseId: String,
    val caregiverDeviceID: String,
    val pushNotificationToken: String
)
