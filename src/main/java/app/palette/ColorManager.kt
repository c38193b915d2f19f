package app.palette

import android.content.Context
import android.graphics.Color
import app.ui.ColorUtils

/**
 * Answers the colour a view uses for each [ColorName].
 */
interface ColorManager {

    /**
     * The colour for [colorName], or [unsetColor] when there is none.
     */
    fun getColor(colorName: ColorName): Int

    /**
     * The colour for [colorName] as text that ColorUtils.colorFromName reads back (a palette's
     * own value, or "0x" and eight hex digits AARRGGBB), or null when there is none.
     */
    fun getColorHex(colorName: ColorName): String?

    /**
     * Like [getColorHex], but never null: an unset colour is written out as [unsetColor].
     */
    fun getText(colorName: ColorName): String

    companion object {
        /**
         * Fully transparent; getColor returns it for a colour that nothing sets.
         */
        @JvmStatic
        fun unsetColor(): Int = Color.TRANSPARENT

        /**
         * The colour that the palette of [colorSet] gives for [colorName]. A palette colour
         * overrides every other source.
         */
        @JvmStatic
        fun overrideColor(context: Context, colorName: ColorName, colorSet: ColorSet): Int? {
            // Only non-blank palette values reach colorFromName.
            return overrideColorName(colorName, colorSet)?.let { ColorUtils.colorFromName(context, it) }
        }

        /**
         * The palette's raw value for [colorName]; blank values count as none.
         */
        @JvmStatic
        fun overrideColorName(colorName: ColorName, colorSet: ColorSet): String? {
            // A missing palette, a missing key and a blank value such as "  " all give null, so
            // the lookup falls through to the next source.
            return colorSet.palette?.properties?.get(colorName.key)?.takeIf { it.isNotBlank() }
        }
    }
}
