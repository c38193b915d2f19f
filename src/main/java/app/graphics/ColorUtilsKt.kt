package app.graphics

import androidx.core.graphics.ColorUtils

/**
 * Lightness above 0.5 is scaled by factor, so 0.8 becomes 0.4 with the default. Lower values are
 * raised by a fixed amount instead, and factor is not used for them.
 */
fun adjustLightness(color: Int, factor: Float = 0.5f): Int {
    val hsl = FloatArray(3)
    ColorUtils.colorToHSL(color, hsl)
    val l = hsl[2]
    when {
        l > 0.5f -> hsl[2] *= factor       // darker for light colors
        // A lightness of 0.3 becomes 0.65 and 0.1 becomes 0.75, so the result never goes above 1.
        l > 0.25f -> hsl[2] += 0.35f   // lighter for medium colors
        else -> hsl[2] += 0.65f            // lighter for dark colors
    }
    return ColorUtils.HSLToColor(hsl)
}
/**
 * Uses the default factor of 0.5.
 */
fun Int.adjustLightness(): Int {
    return adjustLightness(this)
}
