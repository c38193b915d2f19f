/*
 * Drives page-numbered loading when the user scrolls near the bottom, building each request from
 * the page counters in the last response.
 */
package app.chat2

import android.content.Context
import android.view.ViewGroup
import app.ui.DebugLog
import com.gardafen.members.sdk.views.ScreenScrollView
import org.json.JSONException
import org.json.JSONObject

class ForwardPagination(
    scrollView: ScreenScrollView,
    paginationListener: PageListener<JSONObject>,
    itemsContainer: ViewGroup,
    context: Context
) : PaginatedScrollController<JSONObject>(
    scrollView = scrollView,
    threshold = 400,
    scrollOrientation = PaginatedScrollController.Orientation.DEFAULT,
    paginationListener = paginationListener,
    container = itemsContainer,
    context = context
) {
    private val scrollListener = ScrollListener()

    /**
     * Runs after scrollListener is assigned, so the cached instance is registered rather than an
     * unset field.
     */
    init {
        attachScrollListener()
    }
    override fun createScrollListener(): ScrollListener {
        return scrollListener
    }

    override fun buildNextRequest(): JSONObject? {
        val json = JSONObject()
        lastResponse?.let {
            val totalPages = it.optInt("total_pages")
            val page = it.optInt("page")
            // Missing counters read as 0, so a response without them also marks the end; at page 3
            // of 3, no further request is sent.
            isReachedEnd = (totalPages == page)
            try {
                json.put("page", page + 1)
                json.put("per_page", 10)
            } catch (e: JSONException) {
                DebugLog.error(this, e.message)

            }
        }

        return json
    }
}
