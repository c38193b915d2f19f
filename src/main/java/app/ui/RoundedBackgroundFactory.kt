/*
 * Converts a dp radius to pixels and returns a GradientDrawable that is filled only when a colour
 * is given.
 */
package app.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/**
 * Creates rounded rectangle background drawables with a configurable corner radius.
 */
object RoundedBackgroundFactory {
    fun createBackground(
        context: Context,
        radius: Float,
        color: Int?
    ): Drawable {
        val shape = GradientDrawable()
        shape.cornerRadius = DimensionUtils.dpToPixels(context, radius).toFloat()

        // A null colour leaves the shape without a fill colour set.
        color?.let {
            shape.setColor(it)
        }
        return shape
    }
}
