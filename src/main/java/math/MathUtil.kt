package math

/**
 * Pure math utility functions.
 */
object MathUtil {
    /**
     * Computes a linearly interpolated value between [start] and [end] using the fraction [t].
     */
    @JvmStatic
    fun lerp(start: Float, end: Float, t: Float): Float = start + t * (end - start)
}
