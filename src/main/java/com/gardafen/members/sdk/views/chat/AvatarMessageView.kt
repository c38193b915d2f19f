/*
 * Chat bubble that shows the sender's avatar, a reformatted timestamp, and colors from a
 * ColorManager built for this field. initLayout creates chatMessage and colorManager from the
 * field, and the color hooks read colorManager, so initLayout must run before them. Each color
 * hook falls back to ChatBubbleView's default when the manager returns ColorManager.unsetColor().
 * The avatar image is replaced by an initials view when the URL is missing or the image fails to
 * load, and that initials view is created once and then reused.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.view.View
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.views.ChatBubbleView
import com.gardafen.members.sdk.views.TdAvatarInitials
import app.messaging.ChatParticipant
import app.messaging.ChatMessage
import app.palette.ColorName
import app.db.Dimens
import app.chat.BaseScreen
import app.palette.ColorManager
import app.palette.ColorManagerFactory
import app.palette.getPaletteForScreen
import app.ui.parseAndFormat
import app.ui.DimensionUtils
import app.ui.AttachmentViews

@SuppressLint("ViewConstructor")
class AvatarMessageView(
    mainActivity: MainActivity,
    field: Field2,
    controller: BaseScreen
) : ChatBubbleView(mainActivity, field, controller),
    ChatItemView2 {

    /**
     * Built from the field in initLayout. Reading it earlier throws because it is lateinit.
     */
    override lateinit var chatMessage: ChatMessage
        private set
    private lateinit var colorManager: ColorManager

    /**
     * Set on the first showInitials and reused afterwards, so repeated avatar updates never add a
     * second initials view.
     */
    private var avatarInitials: TdAvatarInitials? = null

    init {
        // Reformats whatever text the label already holds, going through timestampText.
        timestampLabel.text = timestampText
    }

    /**
     * Gives the view the icon's layout params, colors it from the participant and field through
     * AvatarStyle, stores it in avatarInitials, and adds it to this view.
     */
    private fun createInitialsView(value: ChatParticipant?): TdAvatarInitials {
        val newAvatarInitials = TdAvatarInitials(context, null)
        avatarInitials = newAvatarInitials
        newAvatarInitials.layoutParams = iconParams

        // Pull it all together with stuff from the current avatar field.
        TdAvatarInitials.AvatarStyle.create(
            context,
            value,
            field
        ).let {
            newAvatarInitials.colorManager = it
        }

        // Add this complete view into our chat bubble view
        addView(avatarInitials)

        return newAvatarInitials
    }

    override val viewField: Field2
        get() = getField()

    override fun getTimestampPattern(): String {
        return "YYYY-MM-dd'T'HH:mm:ssZ"
    }

    /**
     * The bottom is the bubble's top margin plus the label's measured height plus the icon margin;
     * for example 12 + 40 + 8 = 60. The measured height is 0 until a measure pass has run.
     */
    override fun getBubbleFrameBottom(): Float {
        val bubbleFrameBottom = bubbleParams.topMargin +
                bubbleLabel.measuredHeight +
                ChatBubbleView.getIconMargin()
        return bubbleFrameBottom.toFloat()
    }

    /***
     * This is a hook in to ChatBubbleView
     */
    override fun getBubbleColor(): Int =
        colorManager.getColor(ColorName.BACKGROUND).takeIf {
            it != ColorManager.unsetColor()
        } ?: super.getBubbleColor()

    override fun getTextColor(): Int =
        colorManager.getColor(ColorName.TEXT).takeIf {
            it != ColorManager.unsetColor()
        } ?: super.getTextColor()

    override fun getTimestampTextColor(): Int =
        colorManager.getColor(ColorName.TIMESTAMP).takeIf {
            it != ColorManager.unsetColor()
        } ?: super.getTimestampTextColor()

    override fun getTimestampKey(): String {
        return "bubbleTimestamp"
    }

    public override fun setAvatarImage(value: ChatParticipant?) {
        val url = value?.avatarUrl
        // The literal string "null" is treated as a missing URL. When loading fails, the callback
        // falls back to initials.
        if (url == null || url == "null") {
            showInitials(value)
        } else {
            loadIconImage(
                url,
                { showInitials(value) },
                false
            )
        }
        // Margins are updated on both paths, whether the view shows an image or initials.
        updateAvatarMargins()
    }

    private fun updateAvatarMargins() {
        // bottom margin adjust
        iconParams.bottomMargin = ChatBubbleView.getIconMargin()
        iconView.layoutParams = iconParams
    }

    /***
     * Attach the initials view and set the initials
     *
     * Used when there is no avatar url or the image could not be loaded.
     */
    private fun showInitials(value: ChatParticipant?) {
        var newAvatarInitials = avatarInitials

        if (newAvatarInitials == null) {
            newAvatarInitials = createInitialsView(value)
        }

        newAvatarInitials.setInitials(value?.name)
        // INVISIBLE rather than GONE keeps the icon's space in the layout for the initials drawn
        // in its place.
        iconView.visibility = View.INVISIBLE
    }

    override fun setAvatarImage(fileName: String) {
        iconView.setImageResourceId(AttachmentViews.getDrawableResId(context, fileName))
    }

    /**
     * Must run before any color hook or any read of chatMessage.
     */
    override fun initLayout() {
        chatMessage = ChatMessage.fromField(field)
        colorManager =
            ColorManagerFactory.create(
                context = context,
                overrides = field.getPaletteForScreen()
            )
    }

    override fun getTimestampLabelMargin(): Int {
        return 0
    }

    override fun getTimestampLabelMarginBottom(): Int {
        return 0
    }

    override fun getTimestampLabelMarginTop(): Int {
        return DimensionUtils.dpToPx(16)
    }

    override fun getTimestampColorKey(): String {
        return "timestampLabelColor"
    }

    /**
     * When showLabel is false, only visibility changes and the label's text and params stay as
     * they were.
     */
    private fun setMessageRoomTimestamp(showLabel: Boolean) {
        if (!showLabel) {
            timestampLabel.visibility = View.INVISIBLE
        } else {
            timestampLabel.text = timestampText
            timestampLabel.layoutParams = timestampParams
        }
    }

    // Show or hide the timestamp label and animate the view in
    fun showTimestampAndAnimate(animateTimestamp: Boolean = true) {
        // The argument decides whether the timestamp shows, while animateIn runs in both cases.
        setMessageRoomTimestamp(animateTimestamp)
        // Start the animation
        animateIn(null)
        // Both margins get the same chatTimestampMargin, and contentParams is then assigned back
        // as this view's layoutParams so the change is applied.
        contentParams.apply {
            topMargin = resources.getDimensionPixelSize(Dimens.chatTimestampMargin)
            bottomMargin = resources.getDimensionPixelSize(Dimens.chatTimestampMargin)
        }
        // Adjust layout params to accommodate the timestamp label
        layoutParams = contentParams
    }

    /**
     * Parses the label's current text and formats it with timestampPattern. A null result becomes
     * an empty string.
     */
    private val timestampText: String
        get() {
            return parseAndFormat(
                text = timestampLabel.text.toString(),
                format = timestampPattern
            ).orEmpty()
        }
}
