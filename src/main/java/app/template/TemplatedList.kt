/*
 * Parses a JSON object into three parts: named lists of data objects, named field objects, and
 * mappings that tie a data list to a field through rules. fromJson reads the data, fields and
 * mapping keys in turn. Entries under data that aren't arrays, and entries under fields that
 * aren't objects, are dropped without error. Each mapping names a data key and a field key, and
 * each of its rules names a template field, a data item key and a field property key.
 */
package app.template

import app.format2.JsonArrayUtils
import app.json.JsonDeserializer
import org.json.JSONArray
import org.json.JSONObject

data class TemplatedList(
    val data: Map<String, List<JSONObject>>,
    val fields: Map<String, JSONObject>,
    val mappings: List<Mapping>
) {
    companion object Factory : JsonDeserializer<TemplatedList> {
        const val DEFAULT_KEY = "default"
        const val DATA_KEY = "data"
        private const val FIELDS_KEY = "fields"
        private const val MAPPING_KEY = "mapping"

        /**
         * A missing data, fields or mapping key makes the org.json getter throw JSONException, so
         * no partial list is returned.
         */
        override fun fromJson(rawData: JSONObject): TemplatedList {
            val list = rawData.getJSONObject(DATA_KEY)

            // Only array-valued entries are kept as data lists
            val data = list.keys().asSequence()
                .mapNotNull {
                    // For example, data {"a": [...], "b": 5} keeps only "a", whose array then
                    // becomes a list of JSONObject.
                    when (val item = list.get(it)) {
                        is JSONArray -> it to item
                        else -> null
                    }
                }
                .toMap()
                .mapValues { (_, item) -> JsonArrayUtils.toJsonObjectList(item) }

            val fields = rawData.getJSONObject(FIELDS_KEY)
                .let { item ->
                    item.keys().asSequence().mapNotNull {
                        when (val field = item.get(it)) {
                            is JSONObject -> it to field
                            else -> null
                        }
                    }.toMap()
                }

            // The fromJson that accepts a JSONArray yields one Mapping per array element.
            val mappings = rawData.getJSONArray(MAPPING_KEY)
                .let(Mapping.Factory::fromJson)

            return TemplatedList(data, fields, mappings)
        }
    }

    data class Mapping(
        val dataKey: String,
        val fieldKey: String,
        val rules: List<Rule>
    ) {
        data class Rule(
            val templateFieldName: String,
            val dataItemKey: String,
            val fieldPropertyKey: String
        ) {
            companion object Factory : JsonDeserializer<Rule> {
                override fun fromJson(rawData: JSONObject) = Rule(
                    rawData.getString("template_field_name"),
                    rawData.getString("data_item_key"),
                    rawData.getString("field_property_key")
                )
            }
        }

        companion object Factory : JsonDeserializer<Mapping> {
            override fun fromJson(rawData: JSONObject) = Mapping(
                rawData.getString("data"),
                rawData.getString("field"),
                rawData.getJSONArray("rules").let(Rule.Factory::fromJson)
            )
        }
    }
}
