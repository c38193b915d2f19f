/*
 * Copies font, size, alignment, letter spacing and line height from a Layout2 onto a TextView or a
 * CtaButton's label. Any other view is left alone, and each unset property keeps the view's
 * current value.
 */
@file:JvmName("TextStyler")

package app.layout

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.widget.TextViewCompat
import app.ui.DimensionUtils
import com.gardafen.members.sdk.data.Layout2
import com.gardafen.members.sdk.views.CtaButton
import kotlin.math.roundToInt

fun applyLayoutStyle(fieldView: View, layout: Layout2) {
    val textView = when (fieldView) {
        is TextView -> fieldView
        is CtaButton -> fieldView.label
        else -> return
    }

    layout.font?.let { textView.typeface = it.getTypeface() }

    layout.fontSize?.let { fontSize ->
        val size = fontSize.toFloat()
        val fontSizeMax = layout.fontSizeMax
        if (fontSizeMax != null) {
            // A max below the base size is raised to it, so the cap never drops below 1. For
            // example, size 16, max 20 and a font scale of 1.5 give 16 × density × 1.25 pixels.
            val adjustedFontSizeMax = if (fontSizeMax.toFloat() < size) size else fontSizeMax.toFloat()
            val displayMetrics = textView.context.resources.displayMetrics
            val maxScale = adjustedFontSizeMax / size
            val fontScale = displayMetrics.scaledDensity / displayMetrics.density
            // The system font scale is capped so the text never exceeds fontSizeMax.
            textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                size * displayMetrics.density * (if (fontScale > maxScale) maxScale else fontScale)
            )
        } else {
            // Without a max, SP units apply the full system font scale.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        }
    }

    layout.textAlign?.let {
        // Setting gravity replaces any vertical gravity the view had; unmatched values leave it
        // unchanged.
        when (it) {
            TextAlignment2.LEFT -> textView.gravity = Gravity.LEFT
            TextAlignment2.CENTER -> textView.gravity = Gravity.CENTER
            TextAlignment2.RIGHT -> textView.gravity = Gravity.RIGHT
            else -> {}
        }
    }

    layout.letterSpacing?.let { textView.letterSpacing = it.toFloat() }

    layout.lineHeight?.let {
        // Line height is given in sp and rounded to whole pixels.
        TextViewCompat.setLineHeight(textView, DimensionUtils.spToPx(it.toFloat()).roundToInt())
    }
}
