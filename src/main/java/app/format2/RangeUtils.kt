package app.format2

object RangeUtils {
    /**
     * True when every index of inner lies in outer; an empty inner range always fits.
     */
    @JvmStatic
    fun containsRange(outer: IntRange, inner: IntRange): Boolean =
        inner.isEmpty() || (inner.first >= outer.first && inner.last <= outer.last)
}
