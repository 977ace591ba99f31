/*
 * Stores sendMessage's result in the shared flag that sendButtonResult later reads.
 */
package com.draratia.peaceofmind.patient.fragment

import kotlin.jvm.internal.Ref

internal suspend fun FragmentChat.sendButtonSend(success: Ref.BooleanRef, message: String) {
    success.element = sendMessage(message)
}
