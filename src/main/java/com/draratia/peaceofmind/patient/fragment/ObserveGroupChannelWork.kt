/*
 * Delegates entirely to loadLastMessagesAsync, suspending until it returns.
 */
package com.draratia.peaceofmind.patient.fragment

internal suspend fun FragmentChat.observeGroupChannelWork() {
    loadLastMessagesAsync()
}
