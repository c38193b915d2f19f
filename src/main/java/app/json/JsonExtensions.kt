package app.json

import app.ui.ScreenParser
import com.gardafen.members.sdk.data.Field2
import org.json.JSONObject

/**
 * Reads this object as a [T] through the registered deserializer; null when none is registered or
 * it fails.
 */
inline fun <reified T : Any> JSONObject.fromJsonOrNull(): T? =
    JsonDeserializerRegistry.fromJsonOrNull<T>(this)

/**
 * A JSON object goes through the deserializer registered for [T]; when that gives nothing, or for
 * any other value, the value itself is returned if it is a [T], else null.
 */
inline fun <reified T : Any> Any?.toJsonOrNullOrSelf(): T? =
    (this as? JSONObject)?.let { JsonDeserializerRegistry.fromJsonOrNull<T>(it) } ?: (this as? T)

/**
 * A copy that shares nothing with this object, made through its string form.
 */
fun JSONObject.deepCopy(): JSONObject = JSONObject(toString())

/**
 * The value under [key] when it is a [T], else null.
 */
inline fun <reified T> JSONObject.getTyped(key: String): T? = opt(key) as? T

/**
 * Puts [value] only when [key] is missing; an existing value, even JSON null, is kept.
 */
fun JSONObject.putIfAbsent(key: String, value: Any?) {
    if (!has(key)) {
        put(key, value)
    }
}

/**
 * Parses this object as a field that belongs to no screen, list or conditional.
 */
fun JSONObject.toField(): Field2 = ScreenParser.parseField(this, null, false, null, null)

/**
 * Splits a "|"-separated tag string, e.g. "a|b" gives ["a", "b"]; null for a blank string.
 */
fun String.toTagList(): List<String>? = takeIf { it.isNotBlank() }?.split("|")

/**
 * The value under [prop] as a string; null when it is missing or JSON null. Never throws.
 */
fun JSONObject.getSafeString(prop: String): String? =
    if (has(prop) && !isNull(prop)) optString(prop) else null

/**
 * The value under [prop] as a float, from a number or a numeric string; null when it is missing,
 * JSON null or not a number. Never throws.
 */
fun JSONObject.getSafeFloatOrNull(prop: String): Float? =
    if (has(prop) && !isNull(prop)) (opt(prop) as? Number)?.toFloat() ?: optString(prop).toFloatOrNull() else null

/**
 * The value under [prop] as an int, from a number or a numeric string; null when it is missing,
 * JSON null or not a number. Never throws.
 */
fun JSONObject.getSafeInt(prop: String): Int? =
    if (has(prop) && !isNull(prop)) (opt(prop) as? Number)?.toInt() ?: optString(prop).toIntOrNull() else null
