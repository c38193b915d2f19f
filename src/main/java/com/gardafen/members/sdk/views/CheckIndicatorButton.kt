/*
 * Draws a square check indicator whose background, border and check-mark colors follow its
 * checked, enabled and focused state, and whose check mark fades in and out. The constructor sizes
 * the view and builds the border rectangle and paints. It then calls the open hooks
 * buildCheckMark, configureCheckPaint and refreshColors. setChecked starts a ValueAnimator whose
 * updates reach setCheckProgress, which stores an alpha that onDraw applies on every frame. A
 * separate error flag recolors the border and hides the check mark.
 */
package com.gardafen.members.sdk.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.ViewGroup
import android.widget.CompoundButton
import app.ui.DimensionUtils
import app.layout.Dimension
import app.layout.SizeUnit
import app.ui.ColorUtils
import app.ui.ErrorDisplay
import app.ui.ErrorStateHolder
import com.gardafen.members.sdk.data.Layout2
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
open class CheckIndicatorButton(
    context: Context,
    colorString: String,
    layout: Layout2?
) : CompoundButton(context), ErrorDisplay {

    private lateinit var checkMark: Path
    /**
     * The running check animation, kept so the next setChecked call can cancel it before starting
     * a new one.
     */
    private var animator: ValueAnimator? = null
    private var errorStatus: Boolean = false
    private var checkAlpha: Int = 0
    private val errorHolder: ErrorStateHolder = ErrorStateHolder()

    private val radius: Float
    private val baseRadius: Float
    val size: Int

    val border: RectF
    val borderPaint: Paint = Paint()
    val backgroundPaint: Paint = Paint()
    val checkPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val ringPaint: Paint
    var color: Int

    init {
        color = if (colorString.isEmpty()) {
            -7236717
        } else {
            ColorUtils.colorFromName(getContext(), colorString)
        }
        radius = layout?.cornerRadius ?: defaultCornerRadius()
        baseRadius = radius
        // toSizePx gives null when neither width nor height is in DP, and then the default size is
        // used. Without a layout the default is used directly. Either way the view is square, size
        // by size.
        size = layout?.let { toSizePx(it) } ?: defaultSize().roundToInt()
        val borderThickness = layout?.borderThickness ?: defaultBorderThickness()
        // A stroke is centered on the rectangle's edge, so each side is inset by half its
        // thickness. With size 72 px and thickness 3 px the rectangle spans 1.5 to 70.5 px,
        // keeping the whole border inside the view.
        val insetPixels = borderThickness / 2
        setLayoutParams(ViewGroup.LayoutParams(size, size))

        border = RectF(
            insetPixels,
            insetPixels,
            size.toFloat() - insetPixels,
            size.toFloat() - insetPixels
        )
        borderPaint.apply {
            strokeWidth = borderThickness
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = -5131341
        }

        backgroundPaint.apply {
            color = -1
        }
        // These open hooks run from the constructor, so an override runs before its own subclass's
        // field initializers.
        buildCheckMark()
        configureCheckPaint()
        ringPaint = Paint().apply {
            color = ColorUtils.getErrorColor(context)
            isAntiAlias = true
        }
        refreshColors()
    }

    /**
     * This converts the DP value to a pixel count, rounded. It
     * returns null when neither dimension is in DP.
     */
    private fun toSizePx(
        layout: Layout2
    ): Int? {
        var width: Dimension? = layout.width
        if (width?.unit != SizeUnit.DP) {
            width = null
        }
        // Width is checked first, so a DP width wins over a DP height: width 20 dp and height 30
        // dp gives dpToPx(20), rounded.
        if (width != null) {
            return DimensionUtils.dpToPx(width.value.toFloat()).roundToInt()
        }

        var height: Dimension? = layout.height
        if (height?.unit != SizeUnit.DP) {
            height = null
        }
        if (height != null) {
            return DimensionUtils.dpToPx(height.value.toFloat()).roundToInt()
        }

        return null
    }

    open fun buildCheckMark() {
        checkMark = Path()
        checkMark.moveTo(DimensionUtils.dpToPx(8.75f), DimensionUtils.dpToPx(13.6f))
        checkMark.lineTo(DimensionUtils.dpToPx(11.9f), DimensionUtils.dpToPx(16.1f))
        checkMark.lineTo(DimensionUtils.dpToPx(16.63f), DimensionUtils.dpToPx(9.5f))
    }

    open fun configureCheckPaint() {
        checkPaint.style = Paint.Style.STROKE
        checkPaint.strokeWidth = DimensionUtils.dpToPx(2.75f)
        checkPaint.strokeCap = Paint.Cap.ROUND
        checkPaint.strokeJoin = Paint.Join.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        // Reapplied on every draw because setting a paint color also sets its alpha, so
        // refreshColors would otherwise undo the fade.
        checkPaint.alpha = checkAlpha
        drawBackground(canvas)
        drawBorder(canvas)
        // In error state the check mark is not drawn, whatever checkAlpha holds.
        if (!hasError()) {
            drawCheckMark(canvas)
        }
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Deferred with post, so refreshColors runs after this callback returns and reads the
        // focus state then.
        post { refreshColors() }
    }

    protected fun setPaintColors(background: Int, stroke: Int, check: Int) {
        checkPaint.color = check
        borderPaint.color = stroke
        backgroundPaint.color = background
    }

    /**
     * Each branch sets the background, border and check colors for one focus/checked/enabled
     * combination. Focused, disabled states fall to the else branch.
     */
    protected open fun refreshColors() {
        when {
            (isChecked && isEnabled) -> {
                setPaintColors(-16752388, -16752388, -1)
            }
            (!isFocused && !isChecked && !isEnabled) -> {
                setPaintColors(-1052175, -7236717, -1052175)
            }
            (!isFocused && isChecked && !isEnabled) -> {
                setPaintColors(-5131341, -5131341, -1)
            }
            (isFocused && !isChecked && isEnabled) -> {
                setPaintColors(-1, -16752388, -1)
            }
            (!isFocused && !isChecked && isEnabled) -> {
                setPaintColors(-1, -7236717, -1)
            }
            else -> {
                setPaintColors(-1, -7236717, -1)
            }
        }
        invalidate()
    }

    /**
     * progress runs between 0 and 100 and is scaled to an alpha: 100 gives 255 and 0 gives 0. The
     * second argument carries the animation fraction; it is ignored here, and CircleCheckIndicator
     * reads it.
     */
    open fun setCheckProgress(progress: Float, duration: Float) {
        checkAlpha = (progress * 2.55).roundToInt()
        invalidate()
    }

    override fun setChecked(checked: Boolean) {
        super.setChecked(checked)
        if (checked && parent is FieldOptionView) {
            (parent as FieldOptionView).attachToContainer()
        }
        animator?.let { valueAnimator ->
            if (valueAnimator.isRunning) {
                valueAnimator.cancel()
            }
        }

        post { this@CheckIndicatorButton.refreshColors() }

        // Checking animates from 0 to 100 and unchecking from 100 to 0, over 150 ms. The fraction
        // passed along is reversed when unchecking, so it also runs from 1 to 0.
        ValueAnimator.ofFloat(
            if (isChecked) 0.0f else 100.0f,
            if (isChecked) 100.0f else 0.0f
        ).apply {
            duration = 150
            addUpdateListener { animation ->
                setCheckProgress(animation.getAnimatedValue() as Float, if (checked) {
                    animation.getAnimatedFraction()
                } else {
                    1 - animation.getAnimatedFraction()
                })
            }
            start()
        }.let { newAnimator ->
            animator = newAnimator
        }
    }

    override fun setEnabled(enable: Boolean) {
        super.setEnabled(enable)
        // Colors depend on isEnabled, so they are recomputed right after the state changes.
        refreshColors()
    }


    override fun setErrorStatus(hasError: Boolean) {
        errorStatus = hasError
        // Only the border color changes here. A later refreshColors, for example after a focus or
        // enabled change, sets the border from the state table again.
        borderPaint.color = if (errorStatus) -3591910 else -7236717
        invalidate()
    }

    override fun setErrorMessage(message : String?) {
        errorHolder.setErrorMessage(message)
    }

    override fun hasError(): Boolean {
        return errorStatus
    }

    protected open fun defaultCornerRadius(): Float = DimensionUtils.dpToPx(4.0f)

    protected open fun defaultBorderThickness(): Float = DimensionUtils.dpToPx(1.0f)

    protected open fun defaultSize(): Float = DimensionUtils.dpToPx(24.0f)

    open fun drawBorder(canvas: Canvas) {
        canvas.drawRoundRect(border, radius, radius, borderPaint)
    }

    open fun drawBackground(canvas: Canvas) {
        backgroundPaint.style = Paint.Style.FILL
        canvas.drawRoundRect(border, radius, radius, backgroundPaint)
    }

    open fun drawCheckMark(canvas: Canvas) {
        canvas.drawPath(checkMark!!, checkPaint!!)
    }


}
