package app.screens

import app.chat.ChatFragment
import app.network.ServerResponse

/**
 * The QuickBlox chat screen ("QuickBloxViewController"): the fields of its definition above the
 * chat prompt (ChatFragment), whose photos go through the "QuickBloxPhotoModal" screen. The QuickBlox
 * chat service itself is not part of this build, so nothing here connects to it: a typed message
 * goes, as "message", through the screen's action, and the fields of the answer show under the chat.
 */
class QuickbloxChatController : ChatFragment() {

    override fun setupPrompt() {
        super.setupPrompt()
        chatPrompt.addDefaultAttachmentButton()
    }

    override fun onMessageSent(message: String?) {
        super.onMessageSent(message)
        // The typed text goes into the request's params under "message"; a null message is stored
        // as null.
        request.params["message"] = message
    }

    override fun onResponse(response: ServerResponse) {
        super.onResponse(response)
        // A failed answer adds no fields under the chat; only the superclass handles it.
        if (!response.success) return
        response.fields.forEach { addField(contentLayout, -1, it) }
    }
}
