package app.screens

import app.chat.BaseScreen
import app.ui.ColorUtils
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Layout2
import com.gardafen.members.sdk.data.Link
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.FormFieldView2
import org.json.JSONObject

/**
 * Supports screens that show detail data about an object.
 * Field values are taken from the tapped row's "detail_data" (the "selectedData" inside
 * "screen_data"), else from "detail_data" inside "screen_data"; fields without a value are ignored.
 * The "More details" button (detailsButton) is handed the same screen data.
 */
open class DetailDataScreenController : BaseScreen() {
    override fun onScreenSet(screen: Screen) {
        val screenData = screen.data["screen_data"]
        if (screenData is JSONObject) {
            // Process detail_data
            val detailData = screenData.optJSONObject("selectedData")?.optJSONObject("detail_data")
                ?: screenData.optJSONObject("detail_data")
            Field2.getFieldByName(screen.fields + screen.footerFields, "detailsButton")?.action?.data = screenData
            detailData?.let { detail ->
                val fields = screen.fields

                for (it in fields) {
                    val field = it
                    val options = field.params
                    // optString gives an empty string for missing keys, so fields without a detail
                    // value are hidden.
                    val value = detail.optString(field.name)
                    if (!value.isBlank()) {
                        if (field.type == FormFieldView2.TAG) {
                            field.text = value
                            // For link fields, any earlier links are replaced by one link whose
                            // text and URL are both the value.
                            if (options.contains("TDFieldOptionIsLink")) {
                                with(field.links) {
                                    clear()
                                    val link = Link()
                                    link.string = value
                                    link.url = value
                                    link.field = field
                                    add(link)
                                }
                            }
                        } else if (field.type == "webImage") {
                            field.image = value
                            // Only the presence of "available_now" is checked, not its value, and
                            // it adds a 4.0 green border.
                            if (detail.has("available_now")) {
                                if (field.layout == null) {
                                    field.layout = Layout2()
                                }
                                field.layout?.borderThickness = 4.0f
                                field.layout?.borderColor = ColorUtils.colorFromName(activity, "green")
                            }
                        } else if (field.type == "text") {
                            field.title = value
                        }
                        // A field hidden on an earlier call is shown again once it gets a value.
                        options.remove("TDFieldOptionIgnore")
                    } else {
                        // This field will not show since it should be ignored.
                        options.add("TDFieldOptionIgnore")
                    }
                }
            }
        }
        // Fields are changed before super.onScreenSet so the base screen renders the updated
        // values.
        super.onScreenSet(screen)
    }

    companion object
}
