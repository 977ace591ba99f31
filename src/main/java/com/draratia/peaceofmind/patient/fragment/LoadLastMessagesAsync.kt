/*
 * Queries for new messages when a last received message id is stored; with none, falls back to
 * loadAllMessagesFromBase.
 */
package com.draratia.peaceofmind.patient.fragment

internal suspend fun FragmentChat.loadLastMessagesStep() {
    if (sendBirdHelper.lastReceivedMessageId != null) {
        makeQueryForNewMessagesBase()
    } else {
        loadAllMessagesFromBase()
    }
}
