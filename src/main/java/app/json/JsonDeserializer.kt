package app.json

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a [T] from its JSON form. Implemented by the companion objects of parsed models, so the
 * model class itself can be handed where a deserializer is expected.
 */
interface JsonDeserializer<T> {
    fun fromJson(rawData: JSONObject): T

    /**
     * Null instead of an exception when [rawData] cannot be read as a [T].
     */
    fun fromJsonOrNull(rawData: JSONObject): T? =
        try {
            fromJson(rawData)
        } catch (e: Exception) {
            null
        }

    /**
     * One item per array element, in order; an element that is not an object throws.
     */
    fun fromJson(rawData: JSONArray): List<T> =
        (0 until rawData.length()).map { fromJson(rawData.getJSONObject(it)) }
}
