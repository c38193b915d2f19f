/*
 * Picks a chat item's display text: the message field's text, or the first attachment's
 * description when that text is null or empty.
 */
package com.gardafen.members.sdk.views.chat

import app.messaging.ChatMessage

fun ChatItemView.getDisplayText(chatMessage: ChatMessage): String? {

  val text = chatMessage.getData().getField().text

  return when {
    text.isNullOrEmpty() || text.isEmpty() -> chatMessage.getAttachmentData()?.get(0)
      ?.getDescription()

    else -> text
  }
}
