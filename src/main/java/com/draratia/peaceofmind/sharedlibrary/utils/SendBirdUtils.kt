/*
 * Collects constants shared across the library: the chat app id and API token used to build the
 * delete URL and its auth header, setting and channel keys, lowercase keys whose values match
 * their names, and a fixed nickname and group channel name.
 */
package com.draratia.peaceofmind.sharedlibrary.utils

object SendBirdUtils {
   const val SEND_BIRD_APP_ID = "YOUR_SENDBIRD_APP_ID"

    const val SEND_BIRD_API_TOKEN = "YOUR_SENDBIRD_API_TOKEN"

    const val SETTINGS_USE_DO_NOT_DISTURB = "SETTINGS_USE_DO_NOT_DISTURB"
    const val SETTINGS_USE_HEADER = "SETTINGS_USE_HEADER"

    const val CHANNEL_NAME = "CHANNEL_NAME"
    const val CHANNEL_ID = "CHANNEL_ID"

    /**
     * Counted in seconds, 100000000 comes to about 1157 days.
     */
    const val SB_USER_BAN_SECONDS = 100000000

    const val sendbird = "sendbird"
    const val channel = "channel"
    const val channel_url = "channel_url"
    const val id = "id"
    const val tags = "tags"
    const val live_channel_url = "live_channel_url"
    const val group_channel_url = "group_channel_url"
    const val creator_info = "creator_info"
    const val profile_url = "profile_url"
    const val name = "name"
    const val thumbnail_url = "thumbnail_url"
    const val sender = "sender"
    const val message = "message"

    const val PUSH_REDIRECT_CHANNEL = "PUSH_REDIRECT_CHANNEL"

    const val SB_COMMUNITY_TYPE = "SB_COMMUNITY_TYPE"

    const val SB_LIVE_TYPE = "SB_LIVE_TYPE"
    const val SB_USER_NICKNAME = "Caregiver"
    const val SB_USER_ID_CARGIVER = "Cg: "
    const val SB_USER_ID_PATIENT = "Pt: "

    const val GROUP_CHANNEL_NAME = "PeaceOfMind"
}
