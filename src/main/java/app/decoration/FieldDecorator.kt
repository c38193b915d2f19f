package app.decoration

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.view.View
import app.drawable.LabelDrawable
import app.layout.Decoration
import app.ui.ColorUtils
import app.ui.DimensionUtils
import com.gardafen.members.sdk.data.BorderStyle
import com.gardafen.members.sdk.data.Layout2

/**
 * Draws the decoration of a layout for the view that owns it: a rounded fill in the layout's
 * background colour under the content ([drawBackground]) and the border over it
 * ([drawForeground]). The "drop-shadow" style adds a shadow below the fill and keeps
 * [bottomInset] pixels free for it; "dashed-border" dashes the border.
 *
 * The owner must be a View; it calls [updateBounds] when its size changes.
 */
class FieldDecorator(owner: LabelDrawable) {

    /**
     * Fails with ClassCastException if the owner is not a View.
     */
    private val view: View = owner as View

    /**
     * The corner radius in pixels, 0 for square corners.
     */
    var cornerRadius: Float = 0f
        private set

    /**
     * Pixels at the bottom of the view kept free for the shadow.
     */
    var bottomInset: Int = 0
        private set

    private var decoration: Decoration? = null
    private var fillColor: Int = Color.TRANSPARENT
    private var strokeColor: Int = Color.TRANSPARENT
    private var strokeWidth: Float = 0f
    private var animator: ValueAnimator? = null

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fillRect = RectF()
    private val strokeRect = RectF()
    /**
     * -1 never equals a view size, so the first draw always computes the areas.
     */
    private var boundsWidth = -1
    private var boundsHeight = -1

    fun setLayout(layout: Layout2, animate: Boolean) {
        val context = view.context
        val border = BorderStyle.fromLayoutOrNull(layout)
        decoration = layout.backgroundStyle

        val newRadius = layout.cornerRadius?.let { DimensionUtils.dpToPixels(context, it).toFloat() } ?: 0f
        var newFill = layout.backgroundColor?.let { ColorUtils.colorFromName(context, it) } ?: Color.TRANSPARENT
        var newStroke = border?.color ?: Color.TRANSPARENT
        var newStrokeWidth = border?.thickness?.toFloat() ?: 0f

        when (decoration) {
            Decoration.DROP_SHADOW -> {
                val shadowRadius = DimensionUtils.dpToPixels(context, SHADOW_RADIUS_DP).toFloat()
                val shadowOffset = DimensionUtils.dpToPixels(context, SHADOW_OFFSET_DP).toFloat()
                fillPaint.setShadowLayer(shadowRadius, 0f, shadowOffset, SHADOW_COLOR)
                // If dpToPixels gives 8 for the radius and 4 for the offset, 12 pixels are kept
                // free below the fill.
                bottomInset = (shadowRadius + shadowOffset).toInt()
                // A shadow is cast only by something drawn, so a shadowed layout without a
                // background colour is filled white.
                if (Color.alpha(newFill) == 0) {
                    newFill = Color.WHITE
                }
            }
            else -> {
                fillPaint.clearShadowLayer()
                bottomInset = 0
            }
        }

        if (decoration == Decoration.DASHED_BORDER) {
            // Without a border of its own a dashed layout gets a thin grey one.
            if (newStrokeWidth <= 0f) {
                newStrokeWidth = DimensionUtils.dpToPixels(context, 1f).toFloat()
                newStroke = DASH_COLOR
            }
            val dash = DimensionUtils.dpToPixels(context, DASH_LENGTH_DP).toFloat()
            // Dash and gap have the same length.
            strokePaint.pathEffect = DashPathEffect(floatArrayOf(dash, dash), 0f)
        } else {
            strokePaint.pathEffect = null
        }

        // Shadow layers are not drawn by hardware acceleration before P, so the view is switched
        // to a software layer there.
        if (needsSoftwareLayer() && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        // Only one animation writes these fields at a time. The new one starts from the current
        // values, which may be part way through the cancelled one.
        animator?.cancel()
        if (animate) {
            val fromFill = fillColor
            val fromStroke = strokeColor
            val fromWidth = strokeWidth
            val fromRadius = cornerRadius
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = ANIMATION_DURATION_MS
                addUpdateListener { animation ->
                    val f = animation.animatedFraction
                    // Only colours, stroke width and radius animate; the decoration, shadow and
                    // bottomInset change at once.
                    fillColor = argbEvaluator.evaluate(f, fromFill, newFill) as Int
                    strokeColor = argbEvaluator.evaluate(f, fromStroke, newStroke) as Int
                    // Linear: from width 0 to 2, a fraction of 0.5 gives 1.
                    strokeWidth = fromWidth + (newStrokeWidth - fromWidth) * f
                    cornerRadius = fromRadius + (newRadius - fromRadius) * f
                    // Each frame recomputes the areas because the stroke inset depends on
                    // strokeWidth.
                    updateBounds()
                }
                start()
            }
        } else {
            fillColor = newFill
            strokeColor = newStroke
            strokeWidth = newStrokeWidth
            cornerRadius = newRadius
            updateBounds()
        }
    }

    /**
     * Recomputes the drawn areas from the view's size and redraws.
     */
    fun updateBounds() {
        computeRects()
        view.invalidate()
    }

    private fun computeRects() {
        boundsWidth = view.width
        boundsHeight = view.height
        // A view shorter than bottomInset gets an empty fill area, which the draw methods skip.
        fillRect.set(0f, 0f, view.width.toFloat(), (view.height - bottomInset).toFloat().coerceAtLeast(0f))
        // The stroke is centred on its path, so the path is inset by half its width to keep the
        // border inside the fill.
        val half = strokeWidth / 2f
        strokeRect.set(fillRect)
        // A 2 px stroke insets the path by 1 px on each side.
        strokeRect.inset(half, half)
    }

    /**
     * Owners that don't report size changes get their areas recomputed when they draw.
     */
    private fun ensureRects() {
        if (boundsWidth != view.width || boundsHeight != view.height) {
            computeRects()
        }
    }

    /**
     * Shadow layers need a software layer before Android P.
     */
    fun needsSoftwareLayer(): Boolean = decoration == Decoration.DROP_SHADOW

    fun drawBackground(canvas: Canvas) {
        ensureRects()
        // Nothing is drawn for a fully transparent fill or an empty area.
        if (Color.alpha(fillColor) == 0 || fillRect.isEmpty) {
            return
        }
        fillPaint.color = fillColor
        canvas.drawRoundRect(fillRect, cornerRadius, cornerRadius, fillPaint)
    }

    fun drawForeground(canvas: Canvas) {
        ensureRects()
        if (strokeWidth <= 0f || Color.alpha(strokeColor) == 0 || strokeRect.isEmpty) {
            return
        }
        strokePaint.color = strokeColor
        strokePaint.strokeWidth = strokeWidth
        // The path's radius is cut by half the stroke so the border's outer edge follows the
        // fill's corner: radius 8 with a 2 px stroke gives 7, never below 0.
        val radius = (cornerRadius - strokeWidth / 2f).coerceAtLeast(0f)
        canvas.drawRoundRect(strokeRect, radius, radius, strokePaint)
    }

    private companion object {
        const val ANIMATION_DURATION_MS = 200L
        const val SHADOW_RADIUS_DP = 4f
        const val SHADOW_OFFSET_DP = 2f
        const val SHADOW_COLOR = 0x33000000
        const val DASH_LENGTH_DP = 4f
        const val DASH_COLOR = 0xFFB1B3B3.toInt()
        /**
         * One shared evaluator; it holds no state between calls.
         */
        val argbEvaluator = ArgbEvaluator()
    }
}
