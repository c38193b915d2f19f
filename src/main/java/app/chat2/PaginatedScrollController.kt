/*
 * Base for scroll-triggered paging. A listener on the scroll view's tree observer measures the
 * distance to the loading edge. Within the threshold, it asks the subclass for request parameters,
 * shows a spinner in the container and passes the parameters to the PageListener. The caller then
 * hands the response to onPageLoaded, which stores it as lastResponse for building the next
 * request and removes the spinner. isReachedEnd blocks further requests until beginPage resets it.
 */
package app.chat2

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import app.db.Dimens
import com.gardafen.members.sdk.views.ScreenScrollView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import org.json.JSONObject

abstract class PaginatedScrollController<T>(
    private val scrollView: ScreenScrollView,
    private val threshold: Int,
    private val scrollOrientation: Orientation,
    private val paginationListener: PageListener<T>,
    private val container: ViewGroup?,
    private val context: Context,
) {

    enum class Orientation {
        DEFAULT,
        REVERSE
    }

    var lastResponse: JSONObject? = null
    /**
     * Set by subclasses while building requests and by markFinished; cleared by beginPage.
     */
    protected var isReachedEnd: Boolean = false
    private var spinner: ProgressSpinner? = null

    private fun addSpinner() {
        // At most one spinner exists at a time, and it is stored only when a container is present.
        if (spinner != null) return

        ProgressSpinner(context).also { spinner ->
            val spinnerSize = context.resources.getDimensionPixelSize(
                Dimens.progressSpinnerSize
            )
            val spinnerMargin = context.resources.getDimensionPixelSize(
                Dimens.progressSpinnerMargin
            )

            spinner.layoutParams = LinearLayout.LayoutParams(spinnerSize, spinnerSize).also {
                it.gravity = Gravity.CENTER_HORIZONTAL
                it.setMargins(0, spinnerMargin, 0, spinnerMargin)
            }

            container?.let {
                // DEFAULT places the spinner before the container's last child, while REVERSE
                // places it at the top.
                val index = when (scrollOrientation) {
                    Orientation.DEFAULT -> it.childCount - 1
                    Orientation.REVERSE -> 0
                }
                it.addView(spinner, index)
                this.spinner = spinner
            }
        }
    }

    private fun removeSpinner() {
        spinner?.let {
            container?.removeView(it)
            spinner = null
        }
    }

    fun attachScrollListener() {
        val listener = createScrollListener()
        // Removing first keeps repeated calls from registering the same listener twice.
        scrollView.viewTreeObserver.removeOnScrollChangedListener(listener)
        scrollView.viewTreeObserver.addOnScrollChangedListener(listener)
    }

    open fun onPageLoaded(response: JSONObject?) {
        this.lastResponse = response
        removeSpinner()
    }

    fun markFinished() {
        isReachedEnd = true
        removeSpinner()
    }

    fun beginPage(json: JSONObject) {
        isReachedEnd = false
        lastResponse = json
    }

    fun stop() {
        removeSpinner()
    }

    fun detachScrollListener() {
        // This works only because subclasses return the same cached instance from
        // createScrollListener.
        scrollView.viewTreeObserver.removeOnScrollChangedListener(createScrollListener())
    }

    abstract fun createScrollListener(): ViewTreeObserver.OnScrollChangedListener
    abstract fun buildNextRequest(): T?

    // Requests the next page once the scroll position is within the threshold of the loading edge.
    inner class ScrollListener : ViewTreeObserver.OnScrollChangedListener {
        override fun onScrollChanged() {

            val view = scrollView.getChildAt(scrollView.childCount - 1)
            val diff = when(scrollOrientation) {
                Orientation.DEFAULT -> {
                    (view.bottom - (scrollView.height + scrollView.scrollY))
                }
                Orientation.REVERSE -> {
                    // Distance from the top edge.
                    scrollView.scrollY
                }
            }
            if (!isReachedEnd && diff <= threshold) {
                val params = buildNextRequest()
                // Checked again because buildNextRequest may set isReachedEnd.
                if (!isReachedEnd) {
                    addSpinner()
                    paginationListener.onPageLoaded(params)
                }
            }
        }
    }
}
