package com.gardafen.members.sdk.views

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.Checkable
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.SdkCore
import kotlin.properties.Delegates
import app.ui.DimensionUtils
import app.format2.localize
import app.accessibility.SwitchAccessibility

/**
 * SwitchView
 * A toggle switch view with an animated thumb and check mark.
 */
class SwitchView(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Checkable {

    private val trackWidth: Int = DimensionUtils.dpToPx(60)
    private val trackHeight: Int = DimensionUtils.dpToPx(32)
    private val borderWidth: Float = DimensionUtils.dpToPx(1f)
    private val cornerRadius: Float = DimensionUtils.dpToPx(16f)
    private val checkedTrackColor: Int = 0xFF46944B.toInt()
    private val uncheckedTrackColor: Int = 0xFFFFFFFF.toInt()
    private val disabledCheckedTrackColor: Int = 0x6646944B
    private val disabledTrackColor: Int = 0xFFE5E8E8.toInt()
    private val defaultBorderColor: Int = 0xFF919393.toInt()
    private val disabledBorderColor: Int = 0xFFB1B3B3.toInt()
    private val focusedBorderColor: Int = 0xFF0060FC.toInt()
    private val checkedThumbColor: Int = 0xFFFFFFFF.toInt()
    private val uncheckedThumbColor: Int = 0xFFB1B3B3.toInt()
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val trackRect = RectF()
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderRect = RectF()
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbMargin: Int = DimensionUtils.dpToPx(4)
    private val thumbRadius: Float = DimensionUtils.dpToPx(12f)
    private val checkSize: Int = DimensionUtils.dpToPx(16)
    private val enabledCheckColor: Int = 0xFF2C632F.toInt()
    private val disabledCheckColor: Int = 0x662C632F
    private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val checkPath = Path()  // checkmark path

    /**
     * The observer fires only when the value actually changes, since setChecked guards with an
     * inequality check; it announces the new state and then notifies the listener, so listeners
     * see isChecked already updated.
     */
    private var _isChecked: Boolean by Delegates.observable(false) { _, _, newValue ->
        announceForAccessibility(
            if (isChecked) "selected".localize()
            else "not selected".localize()
        )
        checkedChangeListener?.onCheckedChanged(this, newValue)
    }

    /** View animator for transition effects on toggle action */
    private var animator = ValueAnimator()

    /** Color value evaluator to use with ValueAnimator */
    private var argbEvaluator = ArgbEvaluator()

    private var updateListener = ValueAnimator.AnimatorUpdateListener {
        val progress = it.animatedValue as Float
        applyProgress(progress)
        invalidate()
    }

    // thumb positioning related
    private var uncheckedX = 0f
    private var checkedX = 0f
    private var thumbX = 0f
    private var thumbY = 0f
    private var touchStartedOnThumb = false
    private var dragging = false

    /**
     * Listener notified when the checked state of the view has changed.
     */
    private var checkedChangeListener: OnCheckedChangeListener? = null

    fun interface OnCheckedChangeListener {
        /**
         * Called when the checked state of the view has changed.
         * @param view The switch whose state has changed.
         * @param isChecked The newly checked state of the view.
         */
        fun onCheckedChanged(view: SwitchView, isChecked: Boolean)
    }

    init {
        // Runs before updatePaints, so a checked XML attribute already triggers setChecked and
        // starts the animation.
        readAttributes(attrs, defStyleAttr)
        updatePaints()
        initRects()

        setAccessibilityState("not_checked")

        animator.setFloatValues(0f, 1f)
        animator.duration = 250
        animator.addUpdateListener(updateListener)

        isClickable = true
        // custom accessibility delegate
        ViewCompat.setAccessibilityDelegate(this, SwitchAccessibility(this))
    }

    // expose the state label as tag and content description in debug mode
    private fun setAccessibilityState(label: String) {
        if (SdkCore.debugMode) {
            tag = label
            contentDescription = label
        }
    }

    // read XML attributes for enabled and checked state
    private fun readAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        val a = context.theme.obtainStyledAttributes(
            attrs, res.R.styleable.switch_view, defStyleAttr, 0
        )
        try {
            isEnabled = a.getBoolean(res.R.styleable.switch_view_switch_enabled, true)
            setChecked(a.getBoolean(res.R.styleable.switch_view_switch_checked, false))
        } finally {
            a.recycle()
        }
    }

    // set track and border bounds
    private fun initRects() {
        trackRect.set(0f, 0f, trackWidth.toFloat(), trackHeight.toFloat())
        borderRect.set(
            borderWidth, borderWidth,
            trackWidth - borderWidth, trackHeight - borderWidth
        )
    }

    // return color depending on enabled state and checked/focused states
    private val borderColor: Int
        get() {
            return if (isFocused) focusedBorderColor else when {
                isChecked && !isEnabled -> Color.TRANSPARENT
                isEnabled -> defaultBorderColor
                else -> disabledBorderColor
            }
        }

    // return color depending on enabled state
    private val checkColor: Int
        get() {
            return when (isEnabled) {
                true -> enabledCheckColor
                false -> disabledCheckColor
            }
        }

    // return thumb color depending on checked state
    private val thumbColor: Int
        get() {
            return when (isChecked) {
                true -> checkedThumbColor
                false -> uncheckedThumbColor
            }
        }

    // return color depending on enabled state and checked state
    private val trackColor: Int
        get() {
            return when {
                isChecked && isEnabled -> checkedTrackColor
                isChecked && !isEnabled -> disabledCheckedTrackColor
                isEnabled -> uncheckedTrackColor
                else -> disabledTrackColor
            }
        }

    // build polygon for checkmark shape
    private fun buildCheckPath() {
        // checkmark path
        val offset: Float = DimensionUtils.dpToPx(8f)
        val step: Float = checkSize / 3f

        // The check starts at the vertical middle and dips down by step before rising; step is a
        // third of checkSize, e.g. 16dp gives about 5.3dp.
        checkPath.moveTo(offset, trackHeight / 2f)
        checkPath.rLineTo(step, step)
        checkPath.rLineTo(checkSize.toFloat() - step, -(checkSize.toFloat() - step))
    }

    // initialize/reset paint properties
    private fun updatePaints() {
        // main track paint (fills track area with color)
        trackPaint.color = trackColor
        trackPaint.style = Paint.Style.FILL
        // border paint (draws outer rim of track)
        borderPaint.color = borderColor
        borderPaint.alpha = if (isChecked) 0 else alphaFor(1.0f)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = borderWidth
        // thumb paint (draws inside circle)
        thumbPaint.color = thumbColor
        thumbPaint.style = Paint.Style.FILL
        // check paint (for checkmark)
        checkPaint.color = checkColor
        checkPaint.style = Paint.Style.STROKE
        checkPaint.strokeWidth = DimensionUtils.dpToPx(2f)
    }

    // compute checked/unchecked (thumb) position
    private fun computePositions() {
        // With 60dp track, 1dp border, 4dp margin and 12dp radius the thumb centres sit at 17dp
        // and 43dp from the left edge.
        checkedX = trackWidth - borderWidth - thumbMargin - thumbRadius
        uncheckedX = borderWidth + thumbMargin + thumbRadius
        thumbX = if (isChecked) checkedX else uncheckedX
        // Uses trackHeight, not measured height, so the thumb centres vertically on the track
        // drawn at the top whatever height onMeasure chose.
        thumbY = trackHeight / 2f
    }

    // restarts the toggle animation
    private fun startAnimation() {
        if (animator.isRunning) {
            animator.cancel()
        }
        animator.start()
    }

    // animate thumb sliding (left or right position depending on target state)
    private fun applyProgress(progress: Float) {
        // Linear interpolation between the two rest positions, e.g. progress 0.25 puts the thumb a
        // quarter of the way from uncheckedX to checkedX.
        thumbX = uncheckedX + (checkedX - uncheckedX) * progress
        trackPaint.color = argbEvaluator.evaluate(
            progress,
            if (isEnabled) uncheckedTrackColor else disabledTrackColor,
            if (isEnabled) checkedTrackColor else disabledCheckedTrackColor
        ) as Int
        thumbPaint.color = argbEvaluator.evaluate(
            progress, uncheckedThumbColor, checkedThumbColor
        ) as Int
        borderPaint.color = borderColor
        checkPaint.alpha = alphaFor(progress * Color.alpha(checkColor) / 255f)
        // While focused the border stays fully opaque; otherwise it fades out as the switch moves
        // toward checked.
        borderPaint.alpha = alphaFor(if (!isFocused) 1f - progress else 1f)

    }

    // manages state of logic and overlay highlights when control has focus
    private fun setHighlighted(isHighlighted: Boolean) {
        borderPaint.alpha = if (isChecked) 0 else alphaFor(1.0f)
        borderPaint.color = when (isHighlighted) {
            true -> focusedBorderColor
            else -> defaultBorderColor
        }
    }

    /**
     * Draw order matters: track fill, then border, then check mark, then the thumb on top so it
     * covers the check when unchecked.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, trackPaint)
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint)
        canvas.drawPath(checkPath, checkPaint)
        canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbPaint)
    }

    // selected based on keyboard or remote navigation
    override fun onFocusChanged(
        gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        setHighlighted(gainFocus)
    }

    // sets view size according to incoming measurements
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wSpecSize = MeasureSpec.getSize(widthMeasureSpec)
        val hSpecSize = MeasureSpec.getSize(heightMeasureSpec)
        val width = when (val widthSpecMode = MeasureSpec.getMode(widthMeasureSpec)) {
            MeasureSpec.EXACTLY -> wSpecSize
            MeasureSpec.UNSPECIFIED -> trackWidth
            else -> wSpecSize.coerceAtMost(trackWidth) // for "AT MOST..." case
        }
        val height = when (val heightSpecMode = MeasureSpec.getMode(heightMeasureSpec)) {
            MeasureSpec.EXACTLY -> hSpecSize
            MeasureSpec.UNSPECIFIED -> trackHeight
            else -> hSpecSize.coerceAtMost(trackHeight) // for "AT MOST..." case
        }
        setMeasuredDimension(width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        computePositions()
        buildCheckPath()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) {
            return false
        }
        // touch x coordinate used for thumb tracking
        val x = event.x
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // only enable drag when the touch was started on the thumb object
                touchStartedOnThumb = x <= thumbX + thumbRadius && x >= thumbX - thumbRadius
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (dragging) {
                    // The thumb position is turned into a 0..1 fraction and the state snaps to
                    // whichever side is nearer; 0.5 exactly counts as checked.
                    val curProgress = fractionFor(thumbX).apply {
                        setChecked(this >= 0.5)
                    }
                    val finalProgress = if (isChecked) 1f else 0f
                    // Animates from where the drag left the thumb rather than from an end, so the
                    // thumb does not jump; this overrides the 0..1 or 1..0 range setChecked just
                    // set.
                    animator.setFloatValues(curProgress, finalProgress)
                    startAnimation()
                    dragging = false
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // enable drag logic when touch was started on the thumb object and the
                // touch moves outside the thumb or a drag is already in progress
                dragging = when {
                    // Once dragging starts it stays on for the rest of the gesture, even if the
                    // finger returns over the thumb.
                    touchStartedOnThumb -> when {
                        true == dragging -> true
                        x > thumbX + thumbRadius -> true
                        x < thumbX - thumbRadius -> true
                        else -> false
                    }
                    else -> false
                }
                if (dragging) {
                    // Stops a scrolling parent from stealing the gesture once the thumb is being
                    // dragged.
                    parent.requestDisallowInterceptTouchEvent(true)
                    val newX = when {
                        // Offsets by the radius so the thumb edge, not its centre, follows the
                        // finger until the thumb reaches the end it is moving toward.
                        x > thumbX && thumbX != checkedX -> x - thumbRadius // right
                        x < thumbX && thumbX != uncheckedX -> x + thumbRadius // left
                        else -> x
                    }
                    applyProgress(fractionFor(newX))
                    invalidate()
                }
            }
        }
        // Falls through to the base class so a tap that never became a drag is handled as a click
        // and reaches performClick.
        return super.onTouchEvent(event)
    }

    override fun performClick(): Boolean {
        toggle()
        borderPaint.color = defaultBorderColor
        // When checked the border is hidden; the unchecked border is fully opaque.
        borderPaint.alpha = if (isChecked) 0 else 255
        invalidate()
        return super.performClick()
    }
    /**
     * setChecked
     *
     * Sets the checked state and animates the switch to it.
     * @param newValue the value to set
     */
    override fun setChecked(newValue: Boolean) {
        if (_isChecked != newValue) {
            _isChecked = newValue
            if (_isChecked) {
                animator.setFloatValues(0f, 1f)
                setAccessibilityState("checked")
            } else {
                animator.setFloatValues(1f, 0f)
                setAccessibilityState("not_checked")
            }
            startAnimation()
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        updatePaints()
        invalidate()
    }

    /**
     * alphaFor
     * Helper function
     * @param progress (animation progress, 0..1)
     * @return 255 * clamp(progress, 0.0f, 1.0f)
     */
    private fun alphaFor(progress: Float): Int {
        return (255 * progress.coerceIn(0.0f, 1.0f)).toInt()
    }

    /**
     * fractionFor
     * Helper for progressive calculation of x coordinate.
     * @param pos (current X coord)
     * @return the position of pos between the unchecked and checked thumb positions,
     * clamped to 0..1.
     */
    private fun fractionFor(pos: Float): Float {
        // Divides by the distance between rest positions, which is zero until onSizeChanged has
        // run computePositions.
        return ((pos - uncheckedX) / (checkedX - uncheckedX)).coerceIn(0f, 1f)
    }


    override fun isChecked(): Boolean {
        return _isChecked
    }

    fun setOnCheckedChangeListener(onCheckedChangeListener: OnCheckedChangeListener) {
        checkedChangeListener = onCheckedChangeListener
    }

    override fun toggle() {
        val new = !isChecked
        setChecked(new)
    }

    companion object {}
}
