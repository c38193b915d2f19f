/*
 * Turns the JSONObject stored under "field_data" in a loosely typed map into a FieldData.
 * fromFieldData copies the top-level border, corner and colour settings and hands each entry of
 * the "items" array to parseItem, which fills a FieldItem. Each property is written only when its
 * key is present, so absent keys keep the FieldData and FieldItem defaults.
 */
package app.ui

import app.format2.JsonArrayUtils
import com.gardafen.members.sdk.data.FieldData
import com.gardafen.members.sdk.data.FieldData.FieldItem
import com.gardafen.members.sdk.data.FieldData.ItemType
import org.json.JSONObject

object FieldDataMapper {

    fun fromFieldData(data: HashMap<String, Any>): FieldData {
        val fieldData = FieldData()

        // Any other value, including a missing key, returns a FieldData with every default
        // untouched.
        when (val tmp = data["field_data"]) {
            is JSONObject -> tmp
            else -> return fieldData
        }.apply {
            if (has("borderWidth"))
                fieldData.borderWidth = optInt("borderWidth")

            if (has("borderColor"))
                fieldData.borderColor =  optString("borderColor")

            if (has("cornerRadius"))
                fieldData.cornerRadius =  optInt("cornerRadius")

            if (has("color")) {
                fieldData.color = optString("color")
            }

            if (has("items")) {
                // A non-array "items" value sets items to null rather than to an empty list.
                fieldData.items = optJSONArray("items")?.let { JsonArrayUtils.toJsonObjectList(it) }?.map { parseItem(it) }
            }
        }

        return fieldData
    }

    private fun parseItem(json: JSONObject) = FieldItem().apply {
        if (json.has("type"))
            type = json.optString("type")

        if (json.has("height"))
            height = json.optInt("height")

        if (json.has("padding"))
            padding = json.optString("padding")

        // Only items whose type equals ItemType.ITEM.value read the header, width, icon and text
        // blocks; other types keep only type, height and padding.
        if (type == ItemType.ITEM.value) {

            if (json.has("isHeader"))
                isHeader = json.optBoolean("isHeader")

            if (json.has("width"))
                width = json.optInt("width")

            json.optJSONObject("icon")?.run {
                icon = FieldItem.ItemIcon(
                    optString("iconName"),
                    optString("color"),
                    optString("width")
                )
            }

            json.optJSONObject("title")?.run {
                // A title, subtitle or details block whose "text" is missing or JSON null is
                // skipped, leaving that property unset; other missing fields inside the block
                // become empty strings through optString.
                if (!has("text") || isNull("text")) return@run
                title = FieldItem.ItemTitle(
                    optString("text"),
                    optString("params")
                )
            }

            json.optJSONObject("subtitle")?.run {
                if (!has("text") || isNull("text")) return@run
                // A missing widthRelativeToScreen becomes NaN, because optDouble is called without
                // a fallback.
                subtitle = FieldItem.ItemSubtitle(
                    optString("text"),
                    optString("params"),
                    optString("textAlignemnt"),
                    optString("textColor"),
                    optDouble("widthRelativeToScreen")
                )
            }

            json.optJSONObject("details")?.run {
                if (!has("text") || isNull("text")) return@run

                 details = FieldItem.ItemDetails(
                    optString("text"),
                    optString("params"),
                    optString("textAlignemnt"),
                    optString("textColor"),
                    optJSONArray("links")?.let { ScreenParser.parseLinks(JsonArrayUtils.toJsonObjectList(it), null, null) }
                )
            }
        }
    }
}
