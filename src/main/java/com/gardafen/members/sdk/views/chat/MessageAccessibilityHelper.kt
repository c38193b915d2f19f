package com.gardafen.members.sdk.views.chat

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.format2.localize

/**
 * Reads a chat message as one item: whether it is the first unread one, who sent it and when, the
 * message, its description and a hint. [actionCount] is the number of action buttons the message
 * offers.
 */
open class MessageAccessibilityHelper(
    private val view: View,
    private val description: String?,
    private val participantName: String?,
    private val actionCount: Int,
    private val isFirstUnread: Boolean,
    private val messageText: String?
) : AccessibilityDelegateCompat() {

    /**
     * The sent time as the message shows it.
     */
    var sentTime: String? = null

    protected fun formatString(format: String, vararg params: Any?): String =
        format.localize(*params) ?: String.format(format, *params)

    open fun getLabel(): String {
        // For example: "Unread message. Message from <name>, 2:30 pm. Hello".
        val builder = StringBuilder()

        if (isFirstUnread) {
            builder.append(formatString("Unread message.")).append(" ")
        }
        if (participantName.isNullOrBlank()) {
            builder.append(formatString("Message"))
        } else {
            builder.append(formatString("Message from %s", participantName))
        }
        sentTime?.takeIf { it.isNotBlank() }?.let { builder.append(", ").append(it) }
        messageText?.takeIf { it.isNotBlank() }?.let { builder.append(". ").append(it) }

        return builder.toString()
    }

    open fun getDescription(): String = description ?: ""

    open val hint: String
        get() = if (actionCount > 0) formatString("%s actions available", actionCount) else ""

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)

        // Only the node of the message view it was made for is changed.
        if (host != view) return

        // Label and description are read as two sentences; a blank part is left out.
        info.contentDescription = listOf(getLabel(), getDescription())
            .filter { it.isNotBlank() }
            .joinToString(". ")
        hint.takeIf { it.isNotBlank() }?.let { info.hintText = it }
    }
}
