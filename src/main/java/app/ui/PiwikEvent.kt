/*
 * Describes a tracking event read from JSON: its category, action and event name, whether earlier
 * dimensions are cleared, and custom dimensions. The companion deserializer builds the event first
 * and then appends each parsed PiwikDimension to its mutable list.
 */
package app.ui

import app.json.JsonDeserializer
import org.json.JSONObject

data class PiwikEvent internal constructor (
    val category: String,
    val action: String,
    val event: String,
    val clearDimensions: Boolean = true,
    val dimensions: ArrayList<PiwikDimension> = arrayListOf()
) {

    companion object PiwikEventDeserializer : JsonDeserializer<PiwikEvent> {
        override fun fromJson(rawData: JSONObject): PiwikEvent {
            val category = rawData.optString("category")
            // Unlike the other fields, a missing "action" throws JSONException instead of
            // defaulting to an empty string.
            val action = rawData.getString("action")
            val event = rawData.optString("event")
            val clearDimensions = rawData.optBoolean("clearDimensions", true)
            val result = PiwikEvent(category, action, event, clearDimensions)

            val dimensions = rawData.optJSONArray("dimensions")
            // Each array element must be a JSONObject; getJSONObject throws on any other element.
            dimensions?.also {
                for (i in 0 until it.length()) {
                    val jsonObject = it.getJSONObject(i)
                    if (jsonObject != null) {
                        result.dimensions.add(PiwikDimension.fromJson(jsonObject))
                    }
                }
            }

            return result
        }
    }

    data class PiwikDimension(
        val id: Int,
        val value: String,
        val fieldName: String
    ) {

        companion object PiwikDimensionDeserializer : JsonDeserializer<PiwikDimension> {
            override fun fromJson(rawData: JSONObject): PiwikDimension {
                // Missing keys give id 0 and empty strings.
                val id = rawData.optInt("id")
                val value = rawData.optString("value")
                val field = rawData.optString("fieldName")

                return PiwikDimension(id, value, field)
            }
        }
    }

}
