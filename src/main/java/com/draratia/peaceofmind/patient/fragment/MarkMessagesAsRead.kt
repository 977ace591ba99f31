/*
 * Marks chat messages read through the fragment's SendBird helper and announces this on the
 * fragment's event bus. Both steps run in an IO-dispatcher context, and the caller suspends until
 * they finish.
 */
package com.draratia.peaceofmind.patient.fragment

import com.draratia.peaceofmind.patient.activity.MainActivity
import com.draratia.peaceofmind.sharedlibrary.utils.LOG_TAG
import com.sendbird.android.BaseMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The list is only counted for logging and is never passed to the helper.
 */
internal suspend fun CoroutineScope.markMessagesAsRead(
    fragmentChat: FragmentChat,
    list: List<BaseMessage>)
{
    // Marks the messages as read on the IO dispatcher, then notifies listeners.
    withContext(Dispatchers.IO) {
        fragmentChat.appLogger.d(LOG_TAG, "SBDM: MessageListQueryResult Enter with Dispatchers.IO")
        fragmentChat.sendBirdHelper.markAsReadMessages()
        // Posted only after markAsReadMessages returns, so subscribers are notified after that
        // call.
        fragmentChat.eventBus.post(MainActivity.EventChatMessageMarkAsRead())
        fragmentChat.appLogger.d(LOG_TAG, "SBDM: message list count = " + list.count())
        fragmentChat.appLogger.d(LOG_TAG, "SBDM: MessageListQueryResult Exit and continuation.resume with Dispatchers.IO")
    }
}
