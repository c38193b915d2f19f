/*
 * Shared contract for chat item views, each of which renders one message with its field,
 * direction, controller and colors.
 */
package com.gardafen.members.sdk.views.chat

import app.chat.BaseScreen
import app.palette.ColorManager
import app.messaging.ChatMessage
import com.gardafen.members.sdk.data.Field2

interface ChatItemView {
  fun bind(field: Field2, chatMessage: ChatMessage, outgoing: Boolean, controller: BaseScreen, colorManager: ColorManager)
}
