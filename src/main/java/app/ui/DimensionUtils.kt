package app.ui

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue
import kotlin.math.roundToInt

object DimensionUtils {
    @JvmStatic
    fun getPixelDimension(context: Context, dimenId: Int): Int {
        return context.resources.getDimensionPixelOffset(dimenId)
    }
    
    @JvmStatic
    fun dpToPixels(context: Context, dp: Int): Int = dpToPixels(context, dp.toFloat())

    @JvmStatic
    fun dpToPixels(context: Context, dp: Float): Int {
        val scale = context.resources.displayMetrics.density
        // For example 16 dp at density 2.625 gives 42 px.
        return (scale * dp).roundToInt()
    }

    /**
     * dp to pixels with the device display density, e.g. 8 dp at density 2.625 gives 21 px.
     */
    @JvmStatic
    fun dpToPx(dp: Int): Int = dpToPx(dp.toFloat()).roundToInt()

    @JvmStatic
    fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    /**
     * sp to pixels with the device density and the user's font scale.
     */
    @JvmStatic
    fun spToPx(sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().displayMetrics)
}
