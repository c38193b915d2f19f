/*
 * Builds the backgrounds and text colors for a selectable, focusable item: a rounded fill when
 * focused, a 4dp bottom underline when selected, and both when it is selected and focused.
 */
package app.ui

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import app.ui.DimensionUtils

fun createSelectorDrawable(
    underlineColor: Int,
    cornerColor: Int,
): Drawable {
    val underline = createUnderlineDrawable(underlineColor)
    val corner = createCornerDrawable(cornerColor)
    // LayerDrawable draws in array order, so the underline paints over the corner fill. The same
    // two instances are reused below as the single-state entries.
    val layer = LayerDrawable(arrayOf(corner, underline))
    // The first entry whose states all match is used, so the two-state entry must come first.
    // There is no empty-set entry, so an item that is neither selected nor focused draws nothing.
    return StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_selected, android.R.attr.state_focused), layer)
        addState(intArrayOf(android.R.attr.state_selected), underline)
        addState(intArrayOf(android.R.attr.state_focused), corner)
    }
}

fun createSelectedTextColors(): ColorStateList {
    // Selected wins over focused, and the empty set matches everything, so it must stay last.
    return ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf(android.R.attr.state_focused),
            intArrayOf()
        ),
        intArrayOf(0xff181919.toInt(), 0xff0060fc.toInt(), 0xff565757.toInt())
    )
}

private fun createCornerDrawable(color: Int): Drawable {
    return GradientDrawable().apply {
        setColor(color)
        cornerRadius = DimensionUtils.dpToPx(4f)
    }
}

private fun createUnderlineDrawable(color: Int): Drawable {
    val drawables = arrayOf<Drawable>(
        GradientDrawable().apply {
            setColor(color)
        }
    )
    return LayerDrawable(drawables).apply {
        // The single fill layer is cut to 4dp high and pinned to the bottom, leaving only a strip
        // under the content.
        setLayerHeight(0, DimensionUtils.dpToPx(4))
        setLayerGravity(0, Gravity.BOTTOM)
    }
}
