package com.gardafen.members.sdk.views.chat

import com.gardafen.members.sdk.data.Field2
import model.Avatar
import model.ChatMessage

/**
 * A message shown in a message room: the message it shows, the field it was built from, and the
 * avatar of the participant who sent it.
 */
interface ChatItemView2 {
    val chatMessage: ChatMessage
    val viewField: Field2

    fun setAvatarImage(avatar: Avatar?)

    /**
     * Shows the drawable named [fileName] as the avatar.
     */
    fun setAvatarImage(fileName: String)
}
