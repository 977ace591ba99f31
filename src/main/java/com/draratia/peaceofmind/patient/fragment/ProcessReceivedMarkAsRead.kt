package com.draratia.peaceofmind.patient.fragment

/**
 * Helper function to mark receiving channel as READ
 */
internal suspend fun FragmentChat.processReceivedMarkAsRead() {
    // Suspends until the helper finishes marking, so callers wait for it.
    sendBirdHelper.markAsReadMessages()
}
