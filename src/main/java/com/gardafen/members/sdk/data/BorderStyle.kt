package com.gardafen.members.sdk.data

import android.graphics.Color
import app.ui.DimensionUtils
import kotlin.math.roundToInt

/**
 * A border's thickness and its border color.
 */
public class BorderStyle(public val thickness: Int, public val color: Int) {
    public companion object {

        /**
         * Attempts to extract a valid [BorderStyle] from a given [Layout2].
         * Returns null unless the thickness is positive and the color is not fully transparent.
         */
        @JvmStatic
        public fun fromLayoutOrNull(layout: Layout2): BorderStyle? {
            // The thickness is checked after conversion to pixels, so a value that converts to 0
            // px gives null.
            val thickness = layout.borderThickness
                    ?.let { DimensionUtils.dpToPx(it).roundToInt() }
                    ?.takeIf { it > 0 }
                    ?: return null

            val borderColor = layout.borderColor ?: return null

            // An alpha of 0 means the border would be fully transparent and never seen.
            if (Color.alpha(borderColor) == 0) {
                return null
            }

            return BorderStyle(thickness, borderColor)
        }
    }
}
