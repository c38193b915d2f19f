package app.palette

import android.content.Context
import androidx.core.content.ContextCompat
import app.db.ColorIds
import app.ui.ColorUtils

/**
 * Looks a colour up in order: the palette of [colorSet], then the colour the view was given in
 * [colorSet], then a default for the role. Roles without a default (background, text, border,
 * timestamp and the others not listed in [defaultColor]) are left unset, so callers can keep
 * their own colour for them.
 */
open class BaseColorManager(
    protected val colorSet: ColorSet,
    protected val context: Context
) : ColorManager {

    override fun getColor(colorName: ColorName): Int {
        return ColorManager.overrideColor(context, colorName, colorSet)
            ?: givenColor(colorName)
            ?: defaultColor(colorName)
            ?: ColorManager.unsetColor()
    }

    override fun getColorHex(colorName: ColorName): String? {
        // The palette's text is returned as written. Otherwise the resolved colour goes out as
        // hex, but a colour equal to transparent (0x00000000) counts as unset and gives null.
        return ColorManager.overrideColorName(colorName, colorSet)
            ?: getColor(colorName).takeIf { it != ColorManager.unsetColor() }?.let { toHex(it) }
    }

    override fun getText(colorName: ColorName): String {
        // An unset colour is written as "0x00000000".
        return getColorHex(colorName) ?: toHex(ColorManager.unsetColor())
    }

    private fun givenColor(colorName: ColorName): Int? {
        return when (colorName) {
            // The avatar roles use the view's own colours before their defaults.
            ColorName.TEXT, ColorName.AVATAR_TEXT -> colorSet.text
            ColorName.BACKGROUND, ColorName.AVATAR_BACKGROUND -> colorSet.background
            ColorName.BORDER -> colorSet.border
            // ACTIVE takes the call-to-action colour.
            ColorName.ACTIVE -> colorSet.cta
            else -> null
        }
    }

    private fun defaultColor(colorName: ColorName): Int? {
        return when (colorName) {
            ColorName.ACTIVE -> ColorUtils.getPrimaryColor(context)
            ColorName.DISABLED -> ContextCompat.getColor(context, ColorIds.disabledButton)
            ColorName.SEPARATOR -> ContextCompat.getColor(context, ColorIds.divider)
            ColorName.AVATAR_BACKGROUND -> ContextCompat.getColor(context, ColorIds.avatarBackground)
            ColorName.AVATAR_TEXT -> ContextCompat.getColor(context, ColorIds.defaultTextColor)
            else -> null
        }
    }

    /**
     * toHex(-1), opaque white, gives "0xFFFFFFFF"; %08X prints the int's two's-complement bits, so
     * the alpha byte of a negative colour is kept.
     */
    private companion object {
        /**
         * "0x" and eight hex digits, AARRGGBB.
         */
        fun toHex(color: Int): String = "0x" + String.format("%08X", color)
    }
}
