package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatTextView
import app.ui.DimensionUtils
import app.ui.FontFactory
import com.gardafen.members.sdk.data.TextStyle

/**
 * Small rounded tag (for example a pharmacy's 24-hour or mail-order mark): white text on a fill of
 * the tag colour.
 */
class TagLabel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    /**
     * One drawable is kept, so setLabel changes only its fill and keeps the rounded corners and
     * padding.
     */
    private val pill = GradientDrawable()

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        pill.cornerRadius = DimensionUtils.dpToPixels(context, 4f).toFloat()
        background = pill
        val horizontal = DimensionUtils.dpToPixels(context, 6f)
        val vertical = DimensionUtils.dpToPixels(context, 2f)
        setPadding(horizontal, vertical, horizontal, vertical)
        // The font is applied at creation, so a new label already has the tag font.
        refresh()
    }

    /**
     * Shows [label] on a fill of [color].
     */
    fun setLabel(label: CharSequence?, @ColorInt color: Int) {
        text = label
        // Only the fill changes; the text stays white.
        pill.setColor(color)
    }

    /**
     * Applies the tag font again, e.g. after the font settings change.
     */
    fun refresh() {
        TextStyle.setFont(this, FontFactory.tagLabelFont())
    }
}
