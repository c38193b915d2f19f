/*
 * Draws a circular arc inside the view's padding. The arc is either a 270-degree arc that a
 * ValueAnimator turns once per second, or a fixed clockwise sweep from the top sized by progress.
 * Changes to progress, spinning, attachment and visibility all go through updateAnimation. It
 * keeps one animator running while the view is spinning, has no progress, is attached and is
 * shown, and otherwise cancels and drops it. The animator's listener stores the angle in
 * rotationAngle and invalidates, and onDraw reads that angle.
 */
package com.gardafen.members.sdk.views.spinner

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.annotation.ColorInt
import app.ui.ColorUtils
import app.ui.DimensionUtils

/**
 * Round progress indicator: a turning arc while it is shown and spinning, or, once [progress] is
 * set, an arc covering that percentage of the circle.
 */
class ProgressSpinner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        color = ColorUtils.getPrimaryColor(context)
    }
    private val arcBounds = RectF()
    private var rotationAngle = 0f
    private var spinning = true
    private var animator: ValueAnimator? = null

    /**
     * Width of the arc in pixels.
     */
    var thickness: Float = DimensionUtils.dpToPixels(context, 3f).toFloat()
        set(value) {
            field = value
            paint.strokeWidth = value
            invalidate()
        }

    /**
     * Percentage (0 to 100) of the circle to draw; below 0 the spinner turns instead.
     */
    var progress: Int = -1
        set(value) {
            field = value
            updateAnimation()
            invalidate()
        }

    /**
     * The property initializer does not run the setter, so the starting thickness is copied to the
     * paint here.
     */
    init {
        paint.strokeWidth = thickness
    }

    fun setColor(@ColorInt color: Int) {
        paint.color = color
        invalidate()
    }

    /**
     * Takes the colour from a colour name as the screen definitions write it.
     */
    fun setColorByFieldColor(colorName: String?) {
        setColor(ColorUtils.colorFromName(context, colorName))
    }

    fun setSpinning(spinning: Boolean) {
        this.spinning = spinning
        updateAnimation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimation()
    }

    override fun onDetachedFromWindow() {
        stopAnimation()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateAnimation()
    }

    private fun updateAnimation() {
        // isShown also needs every ancestor to be visible, and a progress of 0 or more always
        // stops the turning.
        if (spinning && progress < 0 && isAttachedToWindow && isShown) {
            startAnimation()
        } else {
            stopAnimation()
        }
    }

    private fun startAnimation() {
        // Repeated calls while the animator is running keep the single existing animator instead
        // of stacking new ones.
        if (animator != null) return

        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            // 360 degrees per 1000 ms: after 250 ms the arc has turned 90 degrees.
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                rotationAngle = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun stopAnimation() {
        animator?.cancel()
        // Clearing the reference lets the next startAnimation build a fresh animator.
        animator = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Half the stroke lies outside its path, so insetting by half keeps it within the padding:
        // thickness 6 in a 100-pixel view without padding gives bounds from 3 to 97.
        val inset = thickness / 2f
        arcBounds.set(
            paddingLeft + inset,
            paddingTop + inset,
            width - paddingRight - inset,
            height - paddingBottom - inset
        )

        // Progress 25 sweeps 90 degrees, and values above 100 are clamped, so 150 draws a full
        // circle.
        if (progress >= 0) {
            // Determinate: the arc starts at the top and runs clockwise.
            canvas.drawArc(arcBounds, -90f, 360f * progress.coerceAtMost(100) / 100f, false, paint)
        } else {
            // The arc starts at rotationAngle minus 90, so angle 0 puts its start at the top.
            canvas.drawArc(arcBounds, rotationAngle - 90f, 270f, false, paint)
        }
    }
}
