/*
 * Shows image attachments in a chat item using a fixed layout with one large image and two small
 * ones. Up to three attachments are bound by count: document attachments get a padded preview with
 * a background, and other types are loaded from their URL. bind first stores the controller,
 * because image loading reads its activity. It then styles the layout for the message direction,
 * binds the images and description, and sets a click that sends the field's action and a click
 * event.
 */
package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.chat.BaseScreen
import app.palette.ColorManager
import app.palette.ColorName
import app.db.ColorIds
import app.db.Dimens
import app.db.LayoutIds
import app.db.ViewIds
import app.events.ControllerEvent
import app.format2.FieldKey
import app.ui.FileFormatter
import app.imageloader.ImageLoader
import app.messaging.Attachment
import app.messaging.ChatMessage
import app.ui.DimensionUtils
import app.ui.FontFactory
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.TextStyle
import com.gardafen.members.sdk.views.CardView

@SuppressLint("ViewConstructor")
class AttachmentImageView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), ChatItemView {

  /**
   * Must be set before bindImages, because openImage reads controller.activity.
   */
  private lateinit var controller: BaseScreen
  private var descriptionView: TextView? = null

  init {
    inflate(context, LayoutIds.attachmentImageView, this)
  }

  /**
   * The field's action is run first, and then a click event keyed by the field is dispatched.
   */
  private fun onImageClick(controller: BaseScreen, field: Field2, view: View) {
    controller.onAction(field.action, field)
    controller.dispatchEvent(ControllerEvent.ON_CLICK_EVENT, FieldKey.of(field))
  }

  /**
   * Does nothing and returns null when the attachment has no URL; otherwise it returns Unit.
   */
  private fun openImage(view: ImageView, attachment: Attachment) = attachment.getUrl()?.let {
    ImageLoader.loadImage(controller.activity, it, view, null, false)
    Unit
  }

  @SuppressLint("DefaultLocale")
  private fun bindAttachment(view: ImageView, attachment: Attachment?) = attachment?.let {
    when(attachment.getType()) {
      "document" -> {
        FileFormatter.bindDocumentPreview(view, it)
        view.setBackgroundColor(ContextCompat.getColor(view.context, ColorIds.documentPreviewBackground))
        val dimension = DimensionUtils.getPixelDimension(view.context, Dimens.documentPreviewPadding);
        view.setPadding(dimension, dimension, dimension, dimension);
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        view
      }
      else -> openImage(view, it)
    }
  }


  /**
   * One attachment hides the small-image group. Two hide the bottom small view and put the second
   * attachment in the top one. Three or more widen the group and fill both small views.
   * Attachments after the third are not shown, and an empty or null array binds nothing.
   */
  private fun bindImages(attachments: Array<Attachment>?) = attachments?.let {
    val group = findViewById<ViewGroup>(ViewIds.smallImagesGroup)
    val imageView0 = findViewById<ImageView>(ViewIds.ivAttachmentImage)
    val imageView1 = findViewById<ImageView>(ViewIds.ivBottomSmall)
    val imageView2 = findViewById<ImageView>(ViewIds.ivTopSmall)
    when (attachments.size) {
      0 -> null
      1 -> {
        group.visibility = View.GONE
        bindAttachment(imageView0, attachments[0])
      }
      2 -> {
        imageView1.visibility = View.GONE
        bindAttachment(imageView0, attachments[0])
        bindAttachment(imageView2, attachments[1])
      }
      else -> {
        val params = group.layoutParams
        params.width = DimensionUtils.getPixelDimension(context, Dimens.smallImagesWidth)
        group.layoutParams = params
        bindAttachment(imageView0, attachments[0])
        bindAttachment(imageView2, attachments[1])
        bindAttachment(imageView1, attachments[2])
      }
    }
  }

  private fun styleLayout(outgoing: Boolean, color: Int) {
    findViewById<CardView>(ViewIds.cardView)?.setBackgroundColor(color)
    findViewById<View>(ViewIds.attachmentContainer).visibility = View.VISIBLE
    if (outgoing) {
      // bringChildToFront re-adds the small-image group as the last child of imagesRow, which
      // moves it to the other side for outgoing messages.
      findViewById<ViewGroup>(ViewIds.imagesRow).bringChildToFront(findViewById(ViewIds.smallImagesGroup))
      val imageView = findViewById<ImageView>(ViewIds.ivAttachmentImage)
      // The cast requires the large image's parent to be a LinearLayout. Its margins are swapped
      // so the gap is on the end side.
      val params = imageView.layoutParams as LinearLayout.LayoutParams
      params.marginStart = 0
      params.marginEnd = DimensionUtils.getPixelDimension(context, Dimens.attachmentImageMarginEnd)
      imageView.layoutParams = params
    }
  }

  /**
   * Does nothing if the description view was not found.
   */
  private fun setImageDescription(str: String?) {
    val txtView = descriptionView
    if (txtView != null) {
      TextStyle.setFont(txtView, FontFactory.regularFont())
      txtView.text =  str
    }
  }


  override fun bind(field: Field2, chatMessage: ChatMessage, outgoing: Boolean, controller: BaseScreen, colorManager: ColorManager) {
    this.controller = controller
    val attachmentData = chatMessage.getAttachmentData()
    // Looked up here, before setImageDescription and the color call, both of which need it.
    descriptionView = findViewById(ViewIds.tvImageDescription)
    styleLayout(outgoing, colorManager.getColor(ColorName.BACKGROUND))
    bindImages(attachmentData)
    setImageDescription (getDisplayText(chatMessage))
    descriptionView?.setTextColor(colorManager.getColor(ColorName.TEXT))
    setOnClickListener { onImageClick(controller, field, it) }
  }
}
