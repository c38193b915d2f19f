package app.ui

import android.content.Context
import kotlin.math.roundToInt

object DimensionUtils {
    @JvmStatic
    fun getPixelDimension(context: Context, dimenId: Int): Int {
        return context.resources.getDimensionPixelOffset(dimenId)
    }
    
    @JvmStatic
    fun dpToPixels(context: Context, dp: Float): Int {
        val scale = context.resources.displayMetrics.density
        // For example 16 dp at density 2.625 gives 42 px.
        return (scale * dp).roundToInt()
    }
}
