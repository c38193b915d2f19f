/*
 * Builds Field2 objects from a TemplatedList by pairing each item of a data array with its own
 * deep copy of a field template. For each copy, mapping rules write data-item values into named
 * fields, which can be the root or fields nested in containers. The root name then gets an index
 * suffix, and "$type:prefix" tags inside action event states are expanded against the item's index
 * and the array size. Template metadata is stored under "data", and an optional block sees the
 * finished JSON before conversion. buildFieldAt and buildFields each look up the data, template
 * and rules by key and then share buildField.
 */
package app.templating.fields

import com.gardafen.members.sdk.data.Field2
import app.json.deepCopy
import app.json.getTyped
import app.json.putIfAbsent
import app.json.toField
import app.json.toTagList
import app.ui.DebugLog
import org.json.JSONArray
import org.json.JSONObject
import app.template.TagType
import app.template.TemplatedList
import app.model.ViewPropertyUpdate.PropertyType

fun TemplatedList.buildFieldAt(
    index: Int,
    fieldKey: String = "default",
    dataKey: String = "default",
    block: ((JSONObject, JSONObject, Int, Int) -> Unit)? = null,
): Field2 {

    // A missing data array, a missing template or an out-of-range index each yield an empty Field2
    // rather than an exception.
    val dataArray = data[dataKey] ?: return Field2()
    val template = fields[fieldKey] ?: return Field2()
    val rules = collectMappingRules(mappings, dataKey, fieldKey)

    val dataItem = dataArray.getOrNull(index) ?: return Field2()
    // The full array size is passed so that tag expansion for this one item still names every
    // sibling.
    return buildField(index, dataArray.size, dataItem, template, fieldKey, rules, block)
}

fun TemplatedList.buildFields(
    dataKey: String,
    fieldKey: String,
    block: ((JSONObject, JSONObject, Int, Int) -> Unit)?,
): List<Field2> {

    val dataArray = data[dataKey] ?: return emptyList()
    val template = fields[fieldKey] ?: return emptyList()
    val rules = collectMappingRules(mappings, dataKey, fieldKey)

    // Rules are collected once and reused, and one field is built per data item in array order.
    return dataArray.mapIndexed { index, dataItem ->
        buildField(index, dataArray.size, dataItem, template, fieldKey, rules, block)
    }
}

private fun buildField(
    index: Int,
    size: Int,
    dataItem: JSONObject,
    template: JSONObject,
    fieldKey: String,
    rules: List<TemplatedList.Mapping.Rule>,
    block: ((JSONObject, JSONObject, Int, Int) -> Unit)?,
): Field2 {

    // The deep copy keeps the shared template untouched, so each item's mutations never leak into
    // the next item.
    val templatedJsonField = template.deepCopy().apply {
        // Mappings run before renaming, so rules match the root and nested fields alike by their
        // template names.
        applyMappings(dataItem, rules)
        // Only the root is renamed, for example a template named "row" at index 2 becomes "row_2",
        // the same suffix form that expandTags produces.
        put("name", "${optString("name")}_$index")
        expandContainerFields(index, size)
        setTemplateData(fieldKey, dataItem)
        // The block runs last, so it can override anything set above, including the template
        // metadata.
        block?.invoke(dataItem, this, index, size)
    }

    return templatedJsonField.toField()
}

/**
 * With prefix "btn", index 1 and size 3, ALL_TAGS gives btn_0, btn_1 and btn_2, OTHER_TAGS gives
 * btn_0 and btn_2, and CURRENT_TAG gives btn_1.
 */
fun expandTags(tag: String, index: Int, size: Int): List<String> {

    // Only Tag(s) which start with the delimiter [$] and contain a [:] need to be handled.
    if (!(tag.startsWith('$') && tag.contains(':'))) return listOf(tag)

    val components = tag.removePrefix("$").split(':')
    // An unrecognised type drops the tag entirely, while text after a second colon is ignored.
    val tagType = TagType.fromStringOrNull(components[0]) ?: return emptyList()
    val tagPrefix = components[1]
    val expandedTags = mutableListOf<String>()

    when (tagType) {
        TagType.ALL_TAGS -> repeat(size) {
            expandedTags.add("${tagPrefix}_$it")
        }
        TagType.OTHER_TAGS -> repeat(size) {
            if (it != index) {
                expandedTags.add("${tagPrefix}_$it")
            }
        }
        TagType.CURRENT_TAG -> {
            expandedTags.add("${tagPrefix}_$index")
        }
        else -> {}
    }

    return expandedTags
}

/**
 * Expands tags in this field's data, then recurses through every container layout so that nested
 * fields use the same index and size.
 */
private fun JSONObject.expandContainerFields(index: Int, size: Int) {

    val data = getTyped<JSONObject>("data")

    data?.expandActionEventStates(index, size)
    data?.expandActionEventTags(index, size)

    if (optString("type") == "container") {
        optJSONArray("fieldLayouts")?.let { fieldLayouts ->
            for (layoutIndex in 0 until fieldLayouts.length()) {
                fieldLayouts.getJSONObject(layoutIndex)?.optJSONArray("containerFields")?.let { containerFields ->
                    for (fieldIndex in 0 until containerFields.length()) {
                        containerFields.getJSONObject(fieldIndex)?.expandContainerFields(index, size)
                    }
                }
            }
        }
    }
}

private fun JSONObject.expandActionEventTags(index: Int, size: Int) {
    expandTagsKey("actionEventStatesTags", index, size)
}

fun JSONObject.expandTagsKey(tagsKey: String, index: Int, size: Int) {

    // Each tag may expand to zero or several tags, and the results are rejoined with "|".
    val map = optString(tagsKey).toTagList()?.let { tags ->
        mutableListOf<String>().apply {
            tags.forEach { tag ->
                addAll(expandTags(tag, index, size))
            }
        }.joinToString("|")
    }

    // The key is always written, as an empty string when no tag list could be read.
    put(tagsKey, map.orEmpty())
}

fun JSONObject.expandActionEventStates(index: Int, size: Int) {
    // Walks actionEventStates, then states, and expands each state's "tags".
    getTyped<JSONArray>("actionEventStates")?.let { actionEventStates ->
        for (actionIndex in 0 until actionEventStates.length()) {
            actionEventStates.getJSONObject(actionIndex)?.getTyped<JSONArray>("states")?.let { states ->
                for (stateIndex in 0 until states.length()) {
                    val state = states.getJSONObject(stateIndex)
                    state?.expandTagsKey("tags", index, size)
                    state?.getTyped<JSONArray>("properties")?.let { properties ->
                        for (propertyIndex in 0 until properties.length()) {
                            val prop = properties.getJSONObject(propertyIndex)
                            // UPDATE_ACTION_EVENT_STATES properties carry nested action event states in their data
                            if (prop?.getTyped<String>("type") == PropertyType.UPDATE_ACTION_EVENT_STATES.string) {
                                prop.getTyped<JSONObject>("data")?.expandActionEventStates(index, size)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Apply data model values to a templated json object based on a set of
 * mapping rules
 */
fun JSONObject.applyMappings(
    dataModel: JSONObject,
    mappingRules: List<TemplatedList.Mapping.Rule>,
) {

    // For each rule, the value under dataItemKey is copied into fieldPropertyKey of the field
    // named templateFieldName.
    mappingRules.forEach { rule ->
        val templateField = findField(rule.templateFieldName)
        val value: Any? = dataModel.opt(rule.dataItemKey).also {
            if (it == null) DebugLog.warn(
                this,
                "Data model does not contain the [${rule.dataItemKey}] key. Available keys = [${dataModel.keys()}]"
            )
        }

        // An unmatched field name skips the rule, and a missing value leaves the property
        // unchanged because putOpt ignores null.
        templateField?.putOpt(rule.fieldPropertyKey, value)
    }
}

private fun collectMappingRules(
    mappings: List<TemplatedList.Mapping>,
    dataKey: String,
    fieldKey: String,
): MutableList<TemplatedList.Mapping.Rule> {

    // Rules from every matching mapping are concatenated in mapping order, so a later rule can
    // overwrite an earlier one for the same property.
    return mappings.filter {
        it.dataKey == dataKey && it.fieldKey == fieldKey
    }.fold(mutableListOf()) { t, i ->
        t.apply { addAll(i.rules) }
    }
}

private fun JSONObject.setTemplateData(fieldKey: String, dataItem: JSONObject) {
    // An existing "data" object is kept and only gains these two keys.
    putIfAbsent("data", JSONObject())
    val data = getJSONObject("data")
    data.put("templated_field_type", fieldKey)
    // The whole data item is stored, not a key.
    data.put("templated_field_data_model_key", dataItem)
}

/**
 * Returns the [JSONObject] from the json that has property [name] == [fieldName].
 * Recursively checks the tree.
 */
private fun JSONObject.findField(fieldName: String): JSONObject? {
    // An empty name never matches, even against a field that has no name.
    if (fieldName.isEmpty()) return null
    if (fieldName == optString("name")) return this

    // The search is depth-first, so the first match in layout order wins.
    if (optString("type") == "container") {
        optJSONArray("fieldLayouts")?.let { fieldLayouts ->
            for (layoutIndex in 0 until fieldLayouts.length()) {
                fieldLayouts.getJSONObject(layoutIndex)?.let { fieldLayout ->
                    fieldLayout.optJSONArray("containerFields")?.let { containerFields ->
                        for (fieldIndex in 0 until containerFields.length()) {
                            containerFields.getJSONObject(fieldIndex)?.findField(fieldName)?.let {
                                return it
                            }
                        }
                    }
                }
            }
        }
    }

    return null
}
