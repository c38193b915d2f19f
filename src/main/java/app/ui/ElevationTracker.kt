/*
 * Keeps the height of each shown view by id. On every show or dismiss, it asks the callback to
 * move its own view up by the largest height still recorded.
 */
package app.ui

import android.util.SparseArray
import androidx.core.util.valueIterator

internal class ElevationTracker(private val elevationCallback: ElevationCallback) :
    ViewListener {
    private val heights: SparseArray<Float> = SparseArray()

    interface ElevationCallback {
        fun moveView(verticalOffset: Float, duration: Long? = null)
    }

    override fun onShowView(id: Int, height: Float, duration: Long?) {
        heights.put(id, height)
        elevationCallback.moveView(-getTotalHeight(), duration)
    }

    override fun onDismissView(id: Int, duration: Long?) {
        heights.remove(id)
        elevationCallback.moveView(-getTotalHeight())
    }

    private val maxHeight: Float
        get() = heights.valueIterator().asSequence().maxByOrNull { it } ?: 0f

    private fun getTotalHeight(): Float {
        return maxHeight
    }
}
