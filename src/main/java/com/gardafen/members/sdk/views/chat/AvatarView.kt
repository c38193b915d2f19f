/*
 * Shows a chat participant's avatar. A null participant gets the default drawable. A participant
 * whose avatar URL is null or the text "null" gets initials made from their name. Any other URL is
 * loaded, and a failed load falls back to initials. Setting colorManager passes it on to the
 * initials view.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import app.palette.ColorManager
import app.db.DrawableIds
import app.db.LayoutIds
import app.db.ViewIds
import app.messaging.ChatParticipant
import com.gardafen.members.sdk.views.TdAvatarInitials
import com.gardafen.members.sdk.views.WebImageView

class AvatarView : FrameLayout {

  private val initialsView: TdAvatarInitials
  private val avatarImageView: WebImageView

  /**
   * Kept in sync with the initials view, so colors set here also apply to the initials.
   */
  var colorManager: ColorManager? = null
    set(value) {
      field = value
      initialsView.colorManager = value
    }

  constructor(ctx: Context, attrs: AttributeSet?):super(ctx, attrs){
    inflate(context, LayoutIds.avatarView, this)
    this.initialsView = findViewById<View>(ViewIds.tdTvInitials) as TdAvatarInitials
    this.avatarImageView = findViewById(ViewIds.wivAttachmentAvatar)
  }

  private fun showInitials(avatar: ChatParticipant) {
    initialsView.visibility = View.VISIBLE
    initialsView.setInitials(avatar.name)
    // INVISIBLE rather than GONE, so the image view still takes up its space in the layout.
    avatarImageView.visibility = View.INVISIBLE
  }

  fun setAvatarImage(avatar: ChatParticipant?) {
    when {
      avatar == null -> avatarImageView.setImageResourceId(DrawableIds.defaultAvatar)
      else -> when (val avatarUrl = avatar.getAvatarUrl()) {
        null, "null" -> showInitials(avatar)
        else -> avatarImageView.loadImageWithCallback(avatarUrl, { onImageLoadFailed (this, avatar) }, false)
      }
    }
  }

  private fun onImageLoadFailed(view: AvatarView, avatar: ChatParticipant) {
    view.showInitials(avatar)
  }
}
