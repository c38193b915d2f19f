/*
 * Draws a round avatar with initials centered on a filled oval. The oval is built once in init and
 * kept in backgroundDrawable. Later colors are written into it in place, either from a
 * ColorManager through the colorManager setter or from color names through bindAvatar. AvatarStyle
 * builds such a manager from a chat participant's text and avatar colors and the border color in
 * the field's layout.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity

import androidx.core.content.ContextCompat

import app.db.ColorIds
import app.format2.getInitials
import app.format2.getResourceIdOrNull
import app.ui.ColorUtils

import com.gardafen.members.sdk.data.Field2

import app.palette.BaseColorManager
import app.palette.ColorManager
import app.palette.ColorSet

import app.messaging.ChatParticipant

import app.palette.ColorName

internal class TdAvatarInitials(context: Context, set: AttributeSet?) : TDTextView(context, set) {

    private val backgroundDrawable: GradientDrawable

    var colorManager: ColorManager? = null
        set(value) {
            field = value
            // A null manager changes nothing, so the previous colors stay.
            value?.let { cm ->
                backgroundDrawable.setColor(cm.getColor(ColorName.AVATAR_BACKGROUND))

                // The border stroke is replaced only when the manager has a border set; otherwise
                // the earlier stroke remains.
                if (cm.getColor(ColorName.BORDER) != ColorManager.unsetColor()) {
                    backgroundDrawable.setStroke(1, cm.getColor(ColorName.BORDER))
                }

                setTextColor(cm.getColor(ColorName.AVATAR_TEXT))
            }
        }

    init {
        backgroundDrawable = createBackground()
        background = backgroundDrawable

        gravity = Gravity.CENTER
    }

    /**
     * The 1-pixel stroke matches the fill, so no ring shows until a border color replaces it.
     */
    private fun createBackground(): GradientDrawable {
        val greyColor = ContextCompat.getColor(context, ColorIds.avatarBackground)

        return GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(greyColor)
            setStroke(1, greyColor)
        }
    }

    fun bindAvatar(initials: String?, background: String?, textcolor: String?, border: String?) {
        text = initials.getInitials()

        // A null border keeps the current stroke, while the fill and text color are always set.
        border?.let { t -> backgroundDrawable.setStroke(1, ColorStateList.valueOf(ColorUtils.colorFromName(context, t))) }
        backgroundDrawable.setColor(ColorStateList.valueOf(ColorUtils.colorFromName(context, background)))
        setTextColor(ColorUtils.colorFromName(context, textcolor))
    }

    fun setInitials(initials: String?) {
        text = initials.getInitials()
    }

    class AvatarStyle(context: Context, colorSet: ColorSet) : BaseColorManager(colorSet, context) {
        companion object AvatarStyleFactory {

            fun create(context: Context, avatar: ChatParticipant?, field: Field2): AvatarStyle {
                // A null participant leaves the text and avatar colors null in the ColorSet.
                val fontColor = avatar?.avatarTextColor?.getResourceIdOrNull(context)
                val avatarColor = avatar?.avatarColor?.getResourceIdOrNull(context)
                val borderColor = field.layout?.borderColor

                return AvatarStyle(context, ColorSet(null, fontColor, avatarColor, border = borderColor))
            }

        }

    }

}
