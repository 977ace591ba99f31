/*
 * Wraps a chat fragment's itemClickForPosition as a function value taking a message.
 */
package com.draratia.peaceofmind.patient.fragment

import com.sendbird.android.BaseMessage

internal fun itemClickReference(chat: FragmentChat): (BaseMessage) -> Unit {
    return chat::itemClickForPosition
}
