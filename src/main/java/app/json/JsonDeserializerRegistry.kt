package app.json

import app.template.TemplatedList
import org.json.JSONObject
import kotlin.reflect.KClass

/**
 * The deserializers that are looked up by the class they build. A class read through this registry
 * must be added to [jsonDeserializableMap] by hand.
 */
object JsonDeserializerRegistry {

    /**
     * A JSON object read as a JSON object is the object itself.
     */
    private object JsonObjectDeserializer : JsonDeserializer<JSONObject> {
        override fun fromJson(rawData: JSONObject): JSONObject = rawData
    }

    val jsonDeserializableMap: Map<KClass<*>, JsonDeserializer<*>> = mapOf(
        JSONObject::class to JsonObjectDeserializer,
        TemplatedList::class to TemplatedList.Factory,
    )

    /**
     * Null when no deserializer is registered for [T].
     */
    @Suppress("UNCHECKED_CAST")
    inline fun <reified T : Any> deserializerOrNull(): JsonDeserializer<T>? =
        jsonDeserializableMap[T::class] as JsonDeserializer<T>?

    /**
     * Null when no deserializer is registered for [T] or it cannot read [rawData].
     */
    inline fun <reified T : Any> fromJsonOrNull(rawData: JSONObject): T? =
        deserializerOrNull<T>()?.fromJsonOrNull(rawData)
}
