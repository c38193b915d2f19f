/*
 * Makes the check indicator round: the background and border are circles filling the border
 * rectangle, and the check mark is a filled dot. The dot's radius grows or shrinks with an
 * overshoot as the checked state animates. State handling and the animation itself come from
 * CheckIndicatorButton. This class replaces only drawing, colors, sizing defaults and progress
 * handling.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.animation.OvershootInterpolator
import app.ui.DimensionUtils
import com.gardafen.members.sdk.data.Layout2

@SuppressLint("ViewConstructor")
class CircleCheckIndicator(
    context: Context,
    colorString: String,
    layout: Layout2?
) : CheckIndicatorButton(context, colorString, layout) {

    private var checkRadius: Float = computeCheckRadius()
    private var interpolator: OvershootInterpolator? = OvershootInterpolator()

    override fun drawBackground(canvas: Canvas) {
        val centerX = border.centerX()
        val centerY = border.centerY()
        val radius = border.width() / 2.0f
        canvas.drawCircle(centerX, centerY, radius, backgroundPaint)
    }

    override fun drawBorder(canvas: Canvas) {
        val centerX = border.centerX()
        val centerY = border.centerY()
        val radius = border.width() / 2.0f
        canvas.drawCircle(centerX, centerY, radius, borderPaint)
    }

    override fun drawCheckMark(canvas: Canvas) {
        val centerX = border.centerX()
        val centerY = border.centerY()
        canvas.drawCircle(centerX, centerY, checkRadius, checkPaint)
    }

    override fun refreshColors() {
        when {
            (isChecked && isEnabled) -> {
                setPaintColors(-1, -16752388, -16752388)
            }
            (!isFocused && !isChecked && !isEnabled) -> {
                setPaintColors(-1709848, -5131341, -1709848)
            }
            (!isFocused && isChecked && !isEnabled) -> {
                setPaintColors(-1709848, -5131341, -5131341)
            }
            (isFocused && !isChecked && isEnabled) -> {
                setPaintColors(-1, -16752388, -1)
            }
            (!isFocused && !isChecked && isEnabled) -> {
                setPaintColors(-1, -5131341, -1)
            }
            else -> {
                setPaintColors(-1, -5131341, -1)
            }
        }
        invalidate()
    }

    override fun setCheckProgress(progress: Float, duration: Float) {
        // The interpolator is still null while the base constructor runs, because this class's
        // initializers come after it. During that time only the alpha is updated.
        interpolator?.let {
            // duration holds the animation fraction, from 0 to 1 when checking and from 1 to 0
            // when unchecking. The overshoot curve maps 0 to 0 and 1 to 1 but rises above 1 in
            // between, so the dot briefly grows past full size before settling.
            val interpolation = it.getInterpolation(duration)
            checkRadius = computeCheckRadius() * interpolation
        }
        super.setCheckProgress(progress, duration)
    }

    private fun computeCheckRadius(): Float {
        // A size of 72 px gives a dot radius of 18.36 px.
        return size * 0.255f
    }

    override fun defaultCornerRadius(): Float {
        return DimensionUtils.dpToPx(4.0f)
    }

    override fun defaultBorderThickness(): Float {
        return DimensionUtils.dpToPx(1.0f)
    }

    override fun defaultSize(): Float {
        return DimensionUtils.dpToPx(24.0f)
    }

    /**
     * The dot starts at full size. Here the base constructor runs this before checkRadius's own
     * initializer, which then sets it to the same full size.
     */
    override fun buildCheckMark() {
        checkRadius = computeCheckRadius()
    }

    override fun configureCheckPaint() {
        // Filled, so the check paint draws a solid dot instead of a stroke.
        checkPaint.style = Paint.Style.FILL
    }
}
