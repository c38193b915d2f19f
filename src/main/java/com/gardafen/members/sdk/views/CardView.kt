/*
 * Clips a FrameLayout and its children to a rounded rectangle. onSizeChanged records the view's
 * bounds and rebuilds the clip path, and setting cornerRadius rebuilds it and redraws. Both draw
 * and dispatchDraw apply the path before delegating.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import app.ui.DimensionUtils

class CardView(
    context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int
) : FrameLayout(context, attrs, defStyle, defStyleRes) {

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)

    /**
     * In pixels, starting from 8dp converted by DimensionUtils.
     */
    var cornerRadius = DimensionUtils.dpToPx(8f)
        set(value) {
            field = value
            updateClipPath()
            invalidate()
        }

    private val clipPath = Path()
    private val bounds = RectF()

    private fun updateClipPath() {
        // rewind clears the old shape, so each call replaces the rounded rectangle rather than
        // adding another.
        clipPath.rewind()
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW)
        clipPath.close()
    }

    override fun dispatchDraw(canvas: Canvas?) {
        canvas?.clipPath(clipPath)
        super.dispatchDraw(canvas)
    }

    override fun draw(canvas: Canvas?) {
        canvas?.clipPath(clipPath)
        super.draw(canvas)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        bounds.set(0f, 0f, w.toFloat(), h.toFloat())
        updateClipPath()
    }

    companion object
}
