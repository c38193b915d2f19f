/*
 * Renders a chat message field as a single line of centred text inside a chat list. The Factory
 * derives a ChatMessage from the field, looks up a palette by the message's palette id and builds
 * a ColorManager from it, then appends the new view after the parent's existing children and
 * stores it on the field. Construction runs applyStyle once, which sets the text, colour, font,
 * centring and margins. Because this item shows no avatar, both avatar setters required by
 * ChatItemView2 are empty.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.messaging.ChatParticipant
import app.messaging.ChatMessage
import app.palette.ColorManager
import app.palette.ColorManagerFactory
import app.db.Dimens
import app.layout.FieldLayoutRenderer
import app.palette.ColorName
import app.palette.ThemeManager
import app.ui.FontFactory
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.chat.ChatItemView2

@SuppressLint("ViewConstructor")
class ChatMessageView(
    context: Context,
    override val chatMessage: ChatMessage,
    field: Field2,
    private val colorManager: ColorManager
) : AppCompatTextView(context), ChatItemView2 {

    override val viewField: Field2 = field

    // region Static

    companion object Factory {
        fun create(
            context: Context,
            root: ViewGroup,
            field: Field2
        ): Boolean {
            val chatMessage = ChatMessage.fromField(field)
            // A missing palette id is passed on as an empty string, so getPalette is always called
            // with a non-null argument.
            val attachment = ThemeManager.getPalette(chatMessage.paletteId ?: "")
            val colorManager = ColorManagerFactory.create(context, field, attachment)
            val chatMessageView = ChatMessageView(context, chatMessage, field, colorManager)

            // Using root.childCount as the index appends the message after every view already in
            // the group.
            FieldLayoutRenderer.helper.addViewToGroup(chatMessageView, root, root.childCount)

            field.view = chatMessageView

            return true
        }
    }

    // endregion

    init {
         applyStyle()
    }

    // region Private Methods

    private fun applyMargins() {
        // LinearLayout params are used whatever type the parent is, giving a full-width,
        // content-height item.
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // getDimension returns pixels as a Float and toInt truncates, so a value of 12.75 px
        // becomes a 12 px margin.
        val horizontalMargin = context.resources.getDimension(Dimens.chatMessageHorizontalMargin).toInt()
        val verticalMargin = context.resources.getDimension(Dimens.chatMessageVerticalMargin).toInt()

        layoutParams.marginStart = horizontalMargin
        layoutParams.marginEnd = horizontalMargin
        layoutParams.topMargin = verticalMargin
        layoutParams.bottomMargin = verticalMargin

        this.layoutParams = layoutParams
    }

    private fun applyStyle() {
        // The displayed text is read from the field, not from chatMessage, while the text colour
        // comes from the palette-based colour manager.
        text = viewField.text
        setTextColor(colorManager.getColor(ColorName.TEXT))
        // Text alignment and gravity are both set to centre, so wrapped lines are centred and the
        // text block sits in the middle of the view.
        textAlignment = View.TEXT_ALIGNMENT_CENTER
        TextStyle.setFont(this, FontFactory.regularFont())
        gravity = Gravity.CENTER
        applyMargins()
    }

    // endregion

    // region ChatItemView Interface

    override fun setAvatarImage(avatar: ChatParticipant?) { /* Does not use */ }
    /**
     * Both overloads intentionally ignore their argument because this message type shows no
     * avatar.
     */
    override fun setAvatarImage(fileName: String) { /* Does not use */ }

    // endregion
}
