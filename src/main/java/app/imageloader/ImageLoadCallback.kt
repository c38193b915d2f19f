package app.imageloader

import android.graphics.Bitmap

/**
 * Told by ImageLoader, on the main thread, how a load ended.
 */
interface ImageLoadCallback {
    fun onSuccess(bitmap: Bitmap?)

    fun onError()
}
