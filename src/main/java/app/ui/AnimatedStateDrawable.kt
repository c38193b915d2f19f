package app.ui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import app.db.StateAttrs
import java.util.EnumMap

/**
 * A rounded, stroked background that shows one [ViewState] per [ButtonState] and animates between
 * them when the view's state changes.
 *
 * The state is read from the drawable state set: the error marker (see setBackgroundState) gives
 * [ButtonState.ERROR], a missing enabled state [ButtonState.DISABLED], then pressed, then focused;
 * anything else is [ButtonState.DEFAULT]. A state without its own [ViewState] is drawn with the
 * DEFAULT one.
 */
class AnimatedStateDrawable : Drawable() {

    enum class ButtonState {
        DEFAULT,
        FOCUSED,
        PRESSED,
        DISABLED,
        ERROR
    }

    /**
     * Colours and sizes for one state; strokeWidth and cornerRadius are in pixels.
     */
    data class ViewState(
        val fillColor: Int,
        val strokeColor: Int,
        val strokeWidth: Float,
        val cornerRadius: Float
    )

    /**
     * A state may have no entry here; it then falls back to the DEFAULT entry.
     */
    private val viewStates = EnumMap<ButtonState, ViewState>(ButtonState::class.java)
    private var stateUpdateListener: ((ButtonState, Float) -> Unit)? = null

    private var buttonState = ButtonState.DEFAULT
    /**
     * The look drawn now; during an animation it is an interpolated ViewState that matches none of
     * the stored ones.
     */
    private var shown: ViewState? = null
    private var animator: ValueAnimator? = null

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rect = RectF()
    /**
     * 0 to 255, as setAlpha gives it; it scales each colour's own alpha rather than replacing it.
     */
    private var alphaValue = 255

    fun putViewState(state: ButtonState, viewState: ViewState) {
        viewStates[state] = viewState
        // When this is the look of the state now shown, it is drawn at once, without animating.
        if (viewStateFor(buttonState) === viewState) {
            // A running animation would overwrite shown on its next frame, so it is cancelled
            // first.
            animator?.cancel()
            shown = viewState
            invalidateSelf()
        }
    }

    /**
     * Called for every animation step with the state being moved to and the fraction done, 0 to 1;
     * a change without animation reports 1 at once.
     */
    fun setStateUpdateListener(listener: ((state: ButtonState, percent: Float) -> Unit)?) {
        stateUpdateListener = listener
    }

    /**
     * Being stateful makes the view pass its drawable state, so onStateChange runs.
     */
    override fun isStateful(): Boolean = true

    override fun onStateChange(state: IntArray): Boolean {
        val target = buttonStateOf(state)
        // False for an unchanged state tells the view that nothing needs redrawing.
        if (target == buttonState) {
            return false
        }
        buttonState = target
        animateTo(target)
        return true
    }

    private fun buttonStateOf(state: IntArray): ButtonState {
        // Order matters: the error marker wins over disabled, and disabled wins over pressed and
        // focused.
        return when {
            state.contains(StateAttrs.STATE_MARKER) -> ButtonState.ERROR
            !state.contains(android.R.attr.state_enabled) -> ButtonState.DISABLED
            state.contains(android.R.attr.state_pressed) -> ButtonState.PRESSED
            state.contains(android.R.attr.state_focused) -> ButtonState.FOCUSED
            else -> ButtonState.DEFAULT
        }
    }

    private fun viewStateFor(state: ButtonState): ViewState? = viewStates[state] ?: viewStates[ButtonState.DEFAULT]

    private fun animateTo(target: ButtonState) {
        // The new animation starts from the look shown at this moment, so a quick change back does
        // not jump.
        animator?.cancel()
        val from = shown
        val to = viewStateFor(target)
        // Nothing drawn yet, or nothing to move to: jump straight to the end.
        if (from == null || to == null || from == to || callback == null) {
            // Without a callback no view would show the frames, so the change is applied at once
            // as well.
            shown = to
            invalidateSelf()
            stateUpdateListener?.invoke(target, 1f)
            return
        }
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = ANIMATION_DURATION_MS
            addUpdateListener { animation ->
                val fraction = animation.animatedFraction
                // Every frame builds a new ViewState; sizes move linearly and colours through
                // ArgbEvaluator.
                shown = interpolate(from, to, fraction)
                invalidateSelf()
                stateUpdateListener?.invoke(target, fraction)
            }
            start()
        }
    }

    /**
     * Example: strokeWidth 2 to 4 at fraction 0.25 gives 2.5; the same rule applies to
     * cornerRadius.
     */
    private fun interpolate(from: ViewState, to: ViewState, fraction: Float): ViewState {
        return ViewState(
            fillColor = argbEvaluator.evaluate(fraction, from.fillColor, to.fillColor) as Int,
            strokeColor = argbEvaluator.evaluate(fraction, from.strokeColor, to.strokeColor) as Int,
            strokeWidth = from.strokeWidth + (to.strokeWidth - from.strokeWidth) * fraction,
            cornerRadius = from.cornerRadius + (to.cornerRadius - from.cornerRadius) * fraction
        )
    }

    override fun draw(canvas: Canvas) {
        // Before any state change shown is null, so the first draw takes the current state's look
        // and keeps it.
        val viewState = shown ?: viewStateFor(buttonState)?.also { shown = it } ?: return
        val bounds = bounds
        // A negative radius is drawn as square corners.
        val radius = viewState.cornerRadius.coerceAtLeast(0f)

        rect.set(bounds)
        fillPaint.color = viewState.fillColor
        // Setting the colour also sets the alpha, so the alpha is set after it, scaled by the
        // drawable's alpha.
        fillPaint.alpha = scaledAlpha(viewState.fillColor)
        canvas.drawRoundRect(rect, radius, radius, fillPaint)

        if (viewState.strokeWidth > 0f) {
            // The stroke is centred on its path, so the path is inset by half its width to keep it
            // inside the bounds.
            val half = viewState.strokeWidth / 2f
            rect.inset(half, half)
            strokePaint.strokeWidth = viewState.strokeWidth
            strokePaint.color = viewState.strokeColor
            strokePaint.alpha = scaledAlpha(viewState.strokeColor)
            // Example: radius 8 and stroke 2 give a stroke radius of 7, so the stroke follows the
            // fill's curve.
            val strokeRadius = (radius - half).coerceAtLeast(0f)
            canvas.drawRoundRect(rect, strokeRadius, strokeRadius, strokePaint)
        }
    }

    /**
     * Example: a colour alpha of 128 stays 128 at drawable alpha 255 and becomes 63 at 127, with
     * integer division.
     */
    private fun scaledAlpha(color: Int): Int = (color ushr 24) * alphaValue / 255

    override fun getOutline(outline: Outline) {
        // The same radius as drawn, so shadows and clipping match the visible shape.
        val radius = (shown ?: viewStateFor(buttonState))?.cornerRadius?.coerceAtLeast(0f) ?: 0f
        outline.setRoundRect(bounds, radius)
    }

    override fun setAlpha(alpha: Int) {
        alphaValue = alpha
        invalidateSelf()
    }

    override fun getAlpha(): Int = alphaValue

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Always TRANSLUCENT, since fill colours and rounded corners can leave pixels transparent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        /**
         * Length of each change between states, in milliseconds.
         */
        const val ANIMATION_DURATION_MS = 150L
        val argbEvaluator = ArgbEvaluator()
    }
}
