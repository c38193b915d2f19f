package com.gardafen.members.sdk.views.chat

import app.messaging.ChatMessage
import app.messaging.ChatParticipant
import com.gardafen.members.sdk.data.Field2

/**
 * A message shown in a message room: the message it shows, the field it was built from, and the
 * avatar of the participant who sent it.
 */
interface ChatItemView2 {
    val chatMessage: ChatMessage
    val viewField: Field2

    /**
     * Null is allowed when the sender is not known.
     */
    fun setAvatarImage(avatar: ChatParticipant?)

    /**
     * Shows the drawable named [fileName] as the avatar.
     */
    fun setAvatarImage(fileName: String)
}
