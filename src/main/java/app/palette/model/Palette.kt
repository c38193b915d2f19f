package app.palette.model

/**
 * A named set of colours from the server's theme. [properties] maps a colour key (see
 * app.palette.ColorName.key) to a colour as the server writes it: a colour name such as "white"
 * or a hex value such as "0xFF0060FC", resolved later through ColorUtils.colorFromName.
 */
data class Palette(
    val paletteId: String,
    val properties: Map<String, String> = emptyMap()
) {
    /**
     * DEFAULT's map is empty, so overrideColorName returns null for every key.
     */
    companion object {
        /**
         * Handed out for unknown palette ids; it has no colours, so every lookup falls through to
         * the caller's own defaults.
         */
        @JvmField
        val DEFAULT = Palette("default")
    }
}
