package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageButton

/**
 * Image button with no default background or padding, whose image is tinted with one colour.
 */
open class TDImageButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageButton(context, attrs, 0) {

    /**
     * Tints the image with [color].
     */
    fun setButtonColor(@ColorInt color: Int) {
        // SRC_IN keeps the image's shape and alpha but replaces every colour in it with color.
        setColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
