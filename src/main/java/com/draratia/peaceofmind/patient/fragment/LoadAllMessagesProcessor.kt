/*
 * Clears the helper's stored user messages before processing a loaded list; a null list skips
 * both, but the spinner is still hidden.
 */
package com.draratia.peaceofmind.patient.fragment

import com.sendbird.android.BaseMessage

internal suspend fun FragmentChat.loadAllMessagesProcessor(messages: List<BaseMessage>?) {
    messages?.let {
        sendBirdHelper.listOfUSerMessages.clear()
        processWithAllNewMessages(it)
    }
    hideProgressSpinner()
}
