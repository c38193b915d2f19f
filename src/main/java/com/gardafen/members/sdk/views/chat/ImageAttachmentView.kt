/*
 * Chat message that shows an image attachment. After the parent binds, it reveals the attachment
 * image, tints the image background with the palette BACKGROUND color and a focused variant from
 * adjustLightness at 0.8, and binds the image to the same message. The image itself is excluded
 * from accessibility. updateAccessibilityText instead puts a delegate on the whole view that
 * announces an image along with its description, sender, unread flag and message text.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.data.Field2
import app.graphics.adjustLightness
import app.palette.ColorName
import app.db.ViewIds
import app.chat.BaseScreen
import app.palette.ColorManager
import app.ui.FocusViewUtils

@SuppressLint("ViewConstructor")
class ImageAttachmentView(
    context: Context,
    field: Field2,
    colorManager: ColorManager,
    controller: BaseScreen
) : AvatarMessageView2(context, field, colorManager, controller) {

    override fun onBindContent() {
        super.onBindContent()

        val imageView = findViewById<AttachmentImageView>(ViewIds.attachmentImage)
        imageView.visibility = View.VISIBLE

        val background = colorManager.getColor(ColorName.BACKGROUND)
        // The focused color is derived from the normal one, so both track the palette.
        val focusedBackground = adjustLightness(background, 0.8f)

        // Create color state list for focus states
        val colorStateList = FocusViewUtils.createFocusColorStates(
            normalColor = background,
            focusColor = focusedBackground
        )

        // Apply color state list to background
        imageView.backgroundTintList = colorStateList

        // Disable Android's default focus highlight on Android O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // defaultFocusHighlightEnabled only exists from API 26, hence the version check. The
            // tint state list above supplies the focus feedback instead.
            imageView.defaultFocusHighlightEnabled = false
        }

        imageView.bind(
            field = field,
            chatMessage = chatMessage,
            outgoing = isUserMessage(),
            controller = controller,
            colorManager = colorManager
        )

        // Accessibility focus goes to this view, which carries the delegate set in
        // updateAccessibilityText.
        imageView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun updateAccessibilityText() {
        // Only the first attachment's description is used, and it is null when attachmentData is
        // null.
        val description = chatMessage.attachmentData?.get(0)?.description
        val participantName = messageParticipant?.name
        val isFirstUnread = chatMessage.data.isFirstUnread
        val messageText = findViewById<TextView>(ViewIds.messageTextView).text.toString()

        // Apply the ImageAccessibilityHelper
        ViewCompat.setAccessibilityDelegate(
            this,
            ImageAccessibilityHelper(
                view = this@ImageAttachmentView,
                description = description,
                participantName = participantName,
                isFirstUnread = isFirstUnread,
                messageText = messageText
            )
        )
    }

    // Custom accessibility helper for the ImageAttachmentView
    private class ImageAccessibilityHelper(
        view: View,
        description: String?,
        participantName: String?,
        isFirstUnread: Boolean,
        messageText: String?
    ) : MessageAccessibilityHelper(
        view,
        description,
        participantName,
        0,
        isFirstUnread,
        messageText
    ) {
        /**
         * The label becomes the formatted "Image", a space, and then the parent's label.
         */
        override fun getLabel(): String {
            // Add "Image" before the message content
            return formatString("Image") + " " + super.getLabel()
        }

        /**
         * A period separates the formatted "Image Description" from the parent's description.
         */
        override fun getDescription(): String {
            // Insert "Image Description" label before the description
            return formatString("Image Description") + ". " + super.getDescription()
        }

        /**
         * Replaces the parent's hint for every image message.
         */
        override val hint: String
            // Update the hint for images
            get() = formatString("Double tap to open image")
    }
}
