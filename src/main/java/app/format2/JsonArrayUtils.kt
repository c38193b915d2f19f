package app.format2

import org.json.JSONArray
import org.json.JSONObject

/**
 * Helpers for org.json objects and arrays.
 */
object JsonArrayUtils {

    /**
     * Puts every key of source into target, replacing values already there; target is changed in
     * place and returned.
     */
    @JvmStatic
    fun merge(target: JSONObject, source: JSONObject?): JSONObject {
        source ?: return target
        for (key in source.keys()) {
            target.put(key, source.opt(key))
        }
        return target
    }

    /**
     * A new object with the keys of json that keep passes (evaluated on json itself), e.g.
     * `filterKeys(json) { key -> !isNull(key) }` drops null values.
     */
    @JvmStatic
    fun filterKeys(json: JSONObject, keep: JSONObject.(String) -> Boolean): JSONObject {
        val result = JSONObject()
        for (key in json.keys()) {
            if (json.keep(key)) result.put(key, json.opt(key))
        }
        return result
    }

    /** A copy sharing nothing with json. */
    @JvmStatic
    fun deepCopy(json: JSONObject): JSONObject = JSONObject(json.toString())

    /** The objects of the array, in order; other entries are skipped, and null gives an empty list. */
    @JvmStatic
    fun toJsonObjectList(array: JSONArray?): List<JSONObject> {
        array ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }
}
