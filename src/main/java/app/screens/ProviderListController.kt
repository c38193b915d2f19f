/*
 * Shows providers as rows built from the screen's row JSON and keeps the list's request in step
 * with filters picked on a filter screen. buildRows turns each entry that has a cell_data object
 * into a ProviderRowData that is given this controller, and onObjectReceived opens the provider
 * profile modal with the object it receives. Filters move through three stores: the screen data's
 * filter_data, the shared FilterState.urlParams map, and request.params. onResult writes
 * filter_data and dispatches REFRESH_STACK, which, when delivered to onEvent, runs applyFilters to
 * copy filter_data into urlParams. onResult then copies urlParams into the request and reloads.
 */
package app.screens

import app.chat.BaseScreen
import app.events.AppEvent
import app.events.EventSource
import app.json.JsonDeserializer
import app.json.JsonDeserializerRegistry
import app.tablerows.ProviderRowData
import app.format2.getScreenData
import app.ui.AppUtils
import app.ui.JsonConverter
import app.ui.DebugLog
import app.ui.ResultCallback
import com.gardafen.members.sdk.data.Action
import org.json.JSONObject

/**
 * List of providers built from the screen's row JSON; tapping a row opens the provider profile as
 * a modal. The filter screen it presents reports the chosen filters to it.
 */
open class ProviderListController : RowListScreen(), ResultCallback {

    override fun onObjectReceived(data: JSONObject?) {
        val action = Action().apply {
            type = "modal_screen"
            value = "ConsultationBhProviderProfile"
            this.data = data
        }
        onAction(action, null)
    }

    override fun shouldShowTopDivider(): Boolean {
        return false
    }

    override fun buildRows() {
        // With no row data the method returns before clearing, so existing rows stay. Entries that
        // are not objects or lack cell_data are skipped, and missing strings become empty.
        val rowsData = rowsData ?: return
        rows.clear()

        for (i in 0 until rowsData.length()) {
            val optJSONObject = rowsData.optJSONObject(i) ?: continue
            val cellData = optJSONObject.optJSONObject("cell_data") ?: continue
            val row = ProviderRowData(
                cellData.optString("title"),
                cellData.optString("subtitle"),
                optJSONObject,
                this
            )
            row.locationSubtitle = cellData.optString("location_subtitle")
            row.availableNow = cellData.optString("available_now")
            row.bhAcceptsVideo = cellData.optBoolean("accepts_video")
            row.bhCanPrescribe = cellData.optBoolean("can_prescribe")
            row.bhIsPsychiatrist = cellData.optBoolean("is_psychiatrist")
            row.bhNotAcceptingNewPatients = cellData.optBoolean("not_accepting_new_patients", false)
            row.profileImage = cellData.optString("profile_image")
            row.graySubtitle = cellData.optString("gray_subtitle")
            row.vpcpLabel = cellData.optString("vpcp_label")
            row.vpcpTooltip = cellData.optString("vpcp_tooltip")
            rows.add(row)
        }
    }

    override fun onEvent(activityType: AppEvent, params: HashMap<EventSource, Any>?) {
        super.onEvent(activityType, params)
        if (AppEvent.REFRESH_STACK == activityType) {
            applyFilters()
        }
    }

    /**
     * The chosen filters (none after the filter screen's reset) become the screen's filter_data, a
     * filter not chosen clearing its parameter; the stack refresh puts them in the parameters, and
     * the list's request is sent again with them.
     */
    override fun onResult(baseScreen: BaseScreen?, map: HashMap<*, *>?) {
        // Every filter key currently in urlParams starts as an empty string, so a filter absent
        // from map gets cleared. For urlParams {specialty: a, gender: f} and map {gender: m},
        // filters becomes {specialty: "", gender: m}. applyFilters then drops specialty and sets
        // gender to m, so only gender=m goes into the request.
        val filters = JSONObject(FilterState.urlParams.mapValues { "" })
        map?.forEach { (key, value) -> filters.put(key.toString(), JsonConverter.wrap(value)) }
        screen.getScreenData()?.put("filter_data", filters)
        // Old filter keys are removed from the request before the refresh so a cleared filter does
        // not linger. putAll runs after the dispatch so it reads urlParams as updated.
        request.params.keys.removeAll(FilterState.urlParams.keys)
        dispatchEvent(AppEvent.REFRESH_STACK, null)
        request.params.putAll(FilterState.urlParams)
        onRefresh()
    }

    private fun applyFilters() {
        val dataValue = AppUtils.getScreenValue(screen, "filter_data")

        // Deserialize the filter data, falling back to the raw object
        val filters = when (dataValue) {
            is JSONObject -> {
                val registry = JsonDeserializerRegistry
                val deserializer = runCatching {
                    registry.jsonDeserializableMap[JSONObject::class]
                        ?: throw IllegalStateException(
                            "No [${JsonDeserializer::class.qualifiedName}] found for class ${JSONObject::class}. It should be added manually to ${JsonDeserializerRegistry::class.simpleName}.jsonDeserializableMap"
                        )
                }.onFailure {
                    DebugLog.error(registry, it.message)
                }.getOrNull()
                // If no deserializer is registered, or it returns null, the raw filter_data object
                // is used. A value that is not a JSONObject leaves urlParams untouched.
                deserializer?.fromJsonOrNull(dataValue) as JSONObject? ?: dataValue
            }
            else -> null
        }
        filters ?: return

        val iterator = filters.keys()
        val params = FilterState.urlParams
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = filters.optString(key)
            when {
                // A JSON null or an empty string removes the filter. Any other value, including
                // one for a key not yet present, is written only when it differs from the current
                // entry.
                filters.isNull(key) || value.isEmpty() -> params.remove(key)
                params[key] != value -> params[key] = value
            }
        }
    }

    companion object
}
