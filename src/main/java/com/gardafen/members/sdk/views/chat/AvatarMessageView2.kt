package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import app.chat.BaseScreen
import app.db.Dimens
import app.db.ViewIds
import app.layout.FieldLayoutRenderer
import app.palette.ColorManager
import app.palette.ColorManagerFactory
import app.palette.ColorName
import app.ui.AttachmentViews
import app.ui.ColorUtils
import app.ui.DimensionUtils
import app.ui.FontFactory
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.TdAvatarInitials
import com.gardafen.members.sdk.views.WebImageView
import app.messaging.ChatParticipant as Avatar
import app.messaging.ChatMessage
import org.joda.time.format.DateTimeFormat
import java.util.Locale

/**
 * A message in a message room: the sender's avatar beside a bubble with the message (and an
 * attachment image when a subclass shows one), an action card under it, and the sent time.
 * Messages with "TDFieldOptionRight" are the member's own: they sit on the right, without avatar.
 *
 * Subclasses fill the views in [onBindContent], which runs once the view is fully built (see
 * [create]), so their own properties are set by then.
 */
@SuppressLint("ViewConstructor")
open class AvatarMessageView2(
    context: Context,
    protected val field: Field2,
    protected val colorManager: ColorManager,
    protected val controller: BaseScreen
) : LinearLayout(context), ChatItemView2 {

    /**
     * Parsed from the field once, when the view is built; later changes to the field's data are
     * not seen here.
     */
    final override val chatMessage: ChatMessage = ChatMessage.fromField(field)

    final override val viewField: Field2
        get() = this.field

    /**
     * The participant who sent the message, as the screen put it on the field.
     */
    protected val messageParticipant: Avatar?
        get() = this.field.data["participant"] as? Avatar

    protected var tvTimestamp: TextView? = null

    /**
     * How many action buttons the message shows; read by the accessibility text.
     */
    protected var numberOfActions: Int = 0

    /**
     * These run as property initializers, before the init block, so init can lay them out. A
     * subclass's own properties are not set yet while this init runs.
     */
    private val avatarRoot = FrameLayout(context)
    private val avatarView = AvatarView(context, null)
    private val bubble = LinearLayout(context)
    private val attachmentImage = AttachmentImageView(context, null)
    private val messageTextView = TextView(context)
    private val actionButtonsContainer = LinearLayout(context)
    private val actionsMessageText = TextView(context)

    init {
        // Read once: the side, avatar visibility and colours are fixed when the view is built.
        val isUser = isUserMessage()
        val dp = { value: Float -> DimensionUtils.dpToPixels(context, value) }

        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            val horizontal = resources.getDimensionPixelSize(Dimens.chatMessageHorizontalMargin)
            val vertical = resources.getDimensionPixelSize(Dimens.chatMessageVerticalMargin)
            setMargins(horizontal, vertical, horizontal, vertical)
        }

        // The avatar is lifted by about one timestamp line, so it sits level with the bubble's
        // bottom rather than with the time under it.
        avatarRoot.id = ViewIds.messagingBubbleAvatarRoot
        avatarRoot.addView(avatarView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        avatarRoot.layoutParams = LayoutParams(dp(32f), dp(32f)).apply {
            marginEnd = dp(8f)
            bottomMargin = dp(20f)
        }
        avatarRoot.visibility = if (isUser) View.GONE else View.VISIBLE

        attachmentImage.id = ViewIds.attachmentImage
        attachmentImage.visibility = View.GONE
        // A plain rounded fill that subclasses can tint.
        attachmentImage.background = GradientDrawable().apply {
            cornerRadius = dp(8f).toFloat()
            setColor(Color.WHITE)
        }

        messageTextView.id = ViewIds.messageTextView
        messageTextView.setTextColor(textColor(isUser))

        bubble.orientation = VERTICAL
        bubble.setPadding(dp(12f), dp(8f), dp(12f), dp(8f))
        bubble.background = GradientDrawable().apply {
            cornerRadius = dp(16f).toFloat()
            setColor(bubbleColor(isUser))
            // The palette's unset value means no border, so the stroke is added only when a BORDER
            // colour is given.
            colorManager.getColor(ColorName.BORDER).takeIf { it != ColorManager.unsetColor() }?.let {
                setStroke(dp(1f), it)
            }
        }
        bubble.addView(attachmentImage, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        bubble.addView(messageTextView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        // The action card holds its own copy of the text, with the buttons a subclass adds under
        // it.
        actionButtonsContainer.id = ViewIds.actionButtonsContainer
        actionButtonsContainer.orientation = VERTICAL
        actionButtonsContainer.visibility = View.GONE
        actionsMessageText.id = ViewIds.actionsMessageText
        actionsMessageText.setPadding(dp(12f), dp(8f), dp(12f), dp(8f))
        actionButtonsContainer.addView(actionsMessageText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // Without a TIMESTAMP colour in the palette, the time is grey.
        val timestamp = TextView(context).apply {
            setTextColor(
                colorManager.getColor(ColorName.TIMESTAMP).takeIf { it != ColorManager.unsetColor() } ?: Color.GRAY
            )
        }
        tvTimestamp = timestamp

        val column = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = if (isUser) Gravity.END else Gravity.START
            addView(bubble, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            addView(actionButtonsContainer, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            addView(timestamp, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(4f)
            })
        }

        // The side away from the sender keeps a gap, so long messages don't span the whole row.
        val row = LinearLayout(context).apply {
            orientation = HORIZONTAL
            // BOTTOM keeps the avatar level with the bottom of the column, however tall the
            // message grows.
            gravity = Gravity.BOTTOM or (if (isUser) Gravity.END else Gravity.START)
            addView(avatarRoot)
            addView(column, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                if (isUser) marginStart = dp(48f) else marginEnd = dp(48f)
            })
        }
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        applyFonts()
        // Focusable as one item, so screen readers read the whole message through the delegate set
        // in updateAccessibilityText.
        isFocusable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES

        // Links the field back to its view, once the view is fully built.
        field.view = this
    }

    /**
     * The member's own messages are the right-aligned ones.
     */
    protected fun isUserMessage(): Boolean = field.params.contains("TDFieldOptionRight")

    /**
     * Shows the message text and the sent time. Subclasses add their content after calling this.
     */
    protected open fun onBindContent() {
        // Only fields with TDFieldOptionHTML are parsed as HTML; any other text is shown exactly
        // as given.
        val text: CharSequence? = if (field.params.contains("TDFieldOptionHTML")) {
            HtmlCompat.fromHtml(field.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        } else {
            field.text
        }
        messageTextView.text = text
        // A hidden text view is what lets bind() drop the bubble when there is no attachment
        // either.
        messageTextView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE

        val sentTime = formatTimestamp(chatMessage.data.timestamp)
        tvTimestamp?.text = sentTime
        tvTimestamp?.visibility = if (sentTime.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Sets the text screen readers read for the whole message.
     */
    protected open fun updateAccessibilityText() {
        val helper = MessageAccessibilityHelper(
            this,
            null,
            messageParticipant?.name,
            numberOfActions,
            chatMessage.data.isFirstUnread,
            messageTextView.text?.toString()
        )
        // Taken from the shown timestamp, so the spoken time matches the displayed one, whether
        // formatted or raw.
        helper.sentTime = tvTimestamp?.text?.toString()
        ViewCompat.setAccessibilityDelegate(this, helper)
    }

    /**
     * Applies the fonts again, e.g. after the font settings changed.
     */
    open fun update() {
        applyFonts()
    }

    override fun setAvatarImage(avatar: Avatar?) {
        avatarView.colorManager = TdAvatarInitials.AvatarStyle.create(context, avatar, field)
        avatarView.setAvatarImage(avatar)
    }

    override fun setAvatarImage(fileName: String) {
        // When the avatar has no such image view, nothing happens.
        avatarView.findViewById<WebImageView>(ViewIds.wivAttachmentAvatar)?.apply {
            visibility = View.VISIBLE
            setImageResourceId(AttachmentViews.getDrawableResId(context, fileName))
        }
    }

    /**
     * The order matters. Content is bound first, because the bubble's visibility depends on what
     * the subclass showed. The accessibility text comes last, because it reads the text, the time
     * and numberOfActions.
     */
    private fun bind() {
        onBindContent()
        // With the action card shown, the text is read from the card, so the plain bubble goes.
        val showsCard = actionButtonsContainer.visibility == View.VISIBLE
        val bubbleHasContent = messageTextView.visibility == View.VISIBLE || attachmentImage.visibility == View.VISIBLE
        bubble.visibility = if (!showsCard && bubbleHasContent) View.VISIBLE else View.GONE
        updateAccessibilityText()
    }

    private fun applyFonts() {
        TextStyle.setFont(messageTextView, FontFactory.regularFont())
        tvTimestamp?.let { TextStyle.setFont(it, FontFactory.regularFontSmall()) }
    }

    /**
     * A BACKGROUND colour in the palette is used for both sides. Otherwise the member's messages
     * get the primary colour and the others get light grey.
     */
    protected fun bubbleColor(isUser: Boolean): Int =
        colorManager.getColor(ColorName.BACKGROUND).takeIf { it != ColorManager.unsetColor() }
            ?: if (isUser) ColorUtils.getPrimaryColor(context) else INCOMING_BUBBLE_COLOR

    protected fun textColor(isUser: Boolean): Int =
        colorManager.getColor(ColorName.TEXT).takeIf { it != ColorManager.unsetColor() }
            ?: if (isUser) Color.WHITE else Color.BLACK

    /**
     * The server's time (for example "2024-03-05T14:30:00-0500") as "2:30 pm"; a time in another
     * form is shown as given.
     */
    private fun formatTimestamp(timestamp: String?): String? {
        // Null or empty is passed through, so the timestamp view is hidden.
        if (timestamp.isNullOrEmpty()) return timestamp
        return try {
            // Joda converts the parsed instant to the device's default time zone before
            // formatting. Lowercasing turns "PM" into "pm". Text that does not match the input
            // pattern throws IllegalArgumentException and is shown unchanged.
            INPUT_FORMAT.parseDateTime(timestamp).toString(OUTPUT_FORMAT).lowercase(Locale.getDefault())
        } catch (e: IllegalArgumentException) {
            timestamp
        }
    }

    companion object Factory {
        const val TYPE = "messageRoomBubble"

        /**
         * Opaque light grey, as ARGB.
         */
        private const val INCOMING_BUBBLE_COLOR = 0xFFF0F0F0.toInt()
        /**
         * 'Z' is the zone offset written without a colon, as in -0500.
         */
        private val INPUT_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ")
        private val OUTPUT_FORMAT = DateTimeFormat.forPattern("h:mm a")

        /**
         * Builds the view for a message field and adds it to [root] at [index]: a message without
         * text whose attachment is a "preview" (image) becomes an [ImageAttachmentView], any other
         * an [ActionButtonsView] (text, attachments and action buttons).
         */
        @JvmStatic
        fun create(context: Context, root: ViewGroup, field: Field2, index: Int, controller: BaseScreen): Boolean {
            val colorManager = ColorManagerFactory.create(context, field)
            val message = ChatMessage.fromField(field)
            // Only the first attachment is checked. Text that is null or empty counts as no text.
            val isImageOnly = field.text.isNullOrEmpty() && message.attachmentData?.firstOrNull()?.type == "preview"

            val view: AvatarMessageView2 = if (isImageOnly) {
                ImageAttachmentView(context, field, colorManager, controller)
            } else {
                ActionButtonsView(context, field, colorManager, controller)
            }
            // bind() runs here, after the subclass constructor has finished, so onBindContent sees
            // the subclass's properties set.
            view.bind()

            FieldLayoutRenderer.helper.addViewToGroup(view, root, index)
            // Always reports the field as handled.
            return true
        }
    }
}
