package app.imageloader

/**
 * Told when an image view could not show its image (no URL, or the load failed), so the caller
 * can show something in its place.
 */
fun interface MediaCallback {
    fun onError()
}
