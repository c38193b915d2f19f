/*
 * Turns a downward drag at the top of the first child into a refresh. onInterceptTouchEvent
 * watches a gesture until it passes a quarter of the threshold. onTouchEvent then makes the
 * content follow the finger and decides on release. The refreshing flag blocks new pulls until the
 * owner calls setRefreshing(false).
 */
package app.refresh

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * Pull-to-refresh wrapper around a screen's scroll view: pulling down from the top past a
 * threshold while refresh is enabled calls the listener and shows the refreshing state until
 * setRefreshing(false).
 */
class RefreshLayout(context: Context) : FrameLayout(context) {

    private var listener: (() -> Unit)? = null
    private var startY = 0f
    private var pulling = false
    /**
     * 64 dp in pixels; at density 2 this is 128 px.
     */
    private val threshold = 64 * resources.displayMetrics.density

    private var refreshEnabled = false
    private var refreshing = false

    val isRefreshEnabled: Boolean
        get() = refreshEnabled

    val isRefreshing: Boolean
        get() = refreshing

    fun setRefreshEnabled(enabled: Boolean) {
        refreshEnabled = enabled
    }

    fun setOnRefreshListener(listener: Runnable?) {
        this.listener = listener?.let { { it.run() } }
    }

    fun setRefreshing(refreshing: Boolean) {
        this.refreshing = refreshing
        applyRefreshState()
    }

    /** Shows the current state: the content is offset while refreshing. */
    fun applyRefreshState() {
        val content: View = getChildAt(0) ?: return
        // While refreshing, the content rests at half the threshold, e.g. 64 px at density 2.
        content.translationY = if (refreshing) threshold / 2 else 0f
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // When disabled or already refreshing, touches always go to the child untouched.
        if (!refreshEnabled || refreshing) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startY = event.y
                pulling = false
            }
            MotionEvent.ACTION_MOVE -> {
                val content = getChildAt(0)
                // canScrollVertically(-1) being false means the child cannot scroll further up;
                // with no child, the layout counts as at the top.
                val atTop = content == null || !content.canScrollVertically(-1)
                // The pull starts once the finger has moved down more than a quarter of the
                // threshold, e.g. 32 px at density 2.
                if (atTop && event.y - startY > abs(threshold / 4)) {
                    pulling = true
                }
            }
        }
        return pulling
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!pulling) return super.onTouchEvent(event)
        when (event.actionMasked) {
            // The content follows the finger, clamped between 0 and the full threshold.
            MotionEvent.ACTION_MOVE -> getChildAt(0)?.translationY = (event.y - startY).coerceIn(0f, threshold)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                pulling = false
                // Only a release at or past the full threshold refreshes. A cancel or a shorter
                // pull snaps the content back to 0.
                if (event.actionMasked == MotionEvent.ACTION_UP && event.y - startY >= threshold) {
                    refreshing = true
                    applyRefreshState()
                    listener?.invoke()
                } else {
                    applyRefreshState()
                }
            }
        }
        return true
    }
}
