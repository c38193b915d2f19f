/*
 * Loads earlier chat pages when scrolled near the top, echoing the last response's non-null fields
 * back as the next request.
 */
package app.chat2

import android.content.Context
import android.view.ViewGroup
import app.format2.JsonArrayUtils
import com.gardafen.members.sdk.views.ScreenScrollView
import org.json.JSONObject

class ReversePagination(
    scrollView: ScreenScrollView,
    paginationListener: PageListener<JSONObject>,
    itemsContainer: ViewGroup,
    context: Context
) : PaginatedScrollController<JSONObject>(
    scrollView = scrollView,
    threshold = 200,
    scrollOrientation = PaginatedScrollController.Orientation.REVERSE,
    paginationListener = paginationListener,
    container = itemsContainer,
    context = context
) {
    private val scrollListener = ScrollListener()

    init {
        attachScrollListener()
    }

    private fun updateReachedEnd(lastResponse: JSONObject?) {
        // A missing record_id, a value of -1, or no response at all marks the end.
        val nextId = lastResponse?.optInt("record_id", -1).takeIf { it != -1 }
        isReachedEnd = nextId == null
    }

    override fun onPageLoaded(response: JSONObject?) {
        updateReachedEnd(response)
        super.onPageLoaded(response)
    }

    /**
     * Recomputes the end state after merging paginationData into the stored response; with no
     * stored response, it only marks the end.
     */
    fun mergeLastResponse(paginationData: JSONObject) {
        lastResponse?.let {
            JsonArrayUtils.merge(it, paginationData)
        }
        updateReachedEnd(lastResponse)
    }

    /**
     * Returns null at the end; otherwise returns the stored response, keeping only keys whose
     * values are not null.
     */
    override fun buildNextRequest(): JSONObject? {
        if (isReachedEnd) return null
        return filterNonNull(lastResponse)
    }

    private fun filterNonNull(json: JSONObject?): JSONObject? {
        return json?.let { JsonArrayUtils.filterKeys(it) { key -> !isNull(key) } }
    }

    override fun createScrollListener(): ScrollListener {
        return scrollListener
    }
}
