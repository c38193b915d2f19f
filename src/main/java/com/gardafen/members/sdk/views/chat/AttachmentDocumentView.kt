/*
 * Shows a document attachment in a chat item as one horizontal row: a description text and an
 * icon. The text combines the message text with the first attachment's extension and, when it is
 * known, the formatted file size. bind stores the message and its direction. It then builds the
 * text, places the icon before or after the text depending on direction, and makes a click run the
 * first attachment's action through the controller.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import app.chat.BaseScreen
import app.palette.ColorManager
import app.palette.ColorName
import app.db.Dimens
import app.db.DrawableIds
import app.db.LayoutIds
import app.db.ViewIds
import app.ui.FileFormatter
import app.messaging.ChatMessage
import app.ui.FontFactory
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.TDTextView

@SuppressLint("ViewConstructor")
class AttachmentDocumentView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ChatItemView {
  private lateinit var field: Field2
  private lateinit var chatMessage: ChatMessage
  private var outgoing = false
  /**
   * The lookup is lazy, so it runs only after init has inflated the layout that holds this view.
   */
  private val descriptionTextView: TDTextView by lazy { findViewById<TDTextView>(ViewIds.tvDocumentDescription) }

  init {
    inflate(context, LayoutIds.attachmentDocumentView, this)
    orientation = HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    // Only the left and right padding are replaced; the top and bottom padding from the layout
    // stay as they are.
    val padding = resources.getDimension(Dimens.attachmentHorizontalPadding).toInt()
    setPadding(padding, paddingTop, padding, paddingBottom)
  }

  /**
   * Builds "<text>\n<extension>", then adds " | <size>" only when the first attachment reports
   * more than 0 bytes. For example, "Report", "pdf" and 2048 bytes give "Report\npdf | " followed
   * by the formatted size.
   */
  private fun buildDescription(otherDesc: String?): String? {
    val description = StringBuilder()
    description.append(otherDesc)
    description.append("\n")
    val extension = chatMessage.attachmentData?.get(0)?.getAttachmentExtension()
    description.append(extension)

    val fileSize: Int = chatMessage.attachmentData?.get(0)?.getFileSizeBytes()?.toInt() ?: 0
    if (fileSize > 0) {
      description.append(" | ")
      description.append(FileFormatter.formatFileSize(fileSize))
    }
    return description.toString()
  }

  /**
   * Outgoing messages get the icon at index 0 with an end margin, so it sits before the text.
   * Incoming messages get it appended last with a start margin, so it sits after the text.
   */
  private fun addAttachmentIcon() {
    val image = ImageView(getContext())
    val h_padding = resources.getDimensionPixelSize(Dimens.attachmentHorizontalPadding)
    image.setImageResource(DrawableIds.attachmentIcon)
    val padding = resources.getDimensionPixelSize(Dimens.attachmentIconPadding)

    image.setPadding(padding, padding, padding, padding)
    image.setBackgroundResource(DrawableIds.attachmentIconBackground)
    val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    var index = 0
    if (outgoing) {
      layoutParams.marginEnd = h_padding
    } else {
      index = childCount
      layoutParams.marginStart = h_padding
    }

    image.layoutParams = layoutParams
    addView(image, index)
  }

  private fun setOtherDescription(str: String?) {
    TextStyle.setFont(descriptionTextView, FontFactory.regularFont())
    descriptionTextView.text = buildDescription(str)
  }

  override fun bind(field: Field2, chatMessage: ChatMessage, outgoing: Boolean, controller: BaseScreen, colorManager: ColorManager) {
    this.field = field
    this.chatMessage = chatMessage
    // chatMessage and outgoing must be set before the next calls, because buildDescription and
    // addAttachmentIcon read them.
    this.outgoing = outgoing
    val text = getDisplayText(chatMessage)
    setOtherDescription(text)
    descriptionTextView.setTextColor(colorManager.getColor(ColorName.TEXT))
    addAttachmentIcon()
    setOnClickListener {
      val action = chatMessage.attachmentData?.get(0)?.getAction()
      // The first attachment's action is sent with no field, unlike the image view, which passes
      // its field.
      controller.onAction(action, null)
    }
  }
}
