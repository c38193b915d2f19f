package app.ui

import android.view.View
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Link
import org.json.JSONObject

/**
 * The field's "field_data" object, or null when it has none.
 */
fun Field2.getFieldData(): JSONObject? = data[Field2.FIELD_DATA_KEY] as? JSONObject

/**
 * Replaces the field's "field_data" object; null removes it.
 */
fun Field2.setFieldData(fieldData: JSONObject?) {
    // Null removes the key, so getFieldData afterwards returns null.
    if (fieldData == null) {
        data.remove(Field2.FIELD_DATA_KEY)
    } else {
        data[Field2.FIELD_DATA_KEY] = fieldData
    }
}

/**
 * A copy of the field for the same parent list, screens and conditional (see Field2.deepCopy).
 */
fun Field2.copyField(): Field2 = deepCopy(fields, screen, screenFooter, screenHiddenFields, conditional)

/**
 * The field followed by the fields inside its container layouts, depth first.
 */
fun Field2.flattenFields(): List<Field2> =
    listOf(this) + fieldLayouts.flatMap { layout -> layout.containerFields.flatMap { it.flattenFields() } }

/**
 * Views of the field and of the fields inside it, for those that have one.
 */
fun Field2.flattenViews(): List<View> = flattenFields().mapNotNull { it.view }

/**
 * Null params count as not having the option rather than failing.
 */
fun Field2.hasParam(param: String): Boolean = params?.contains(param) == true

fun Field2.hasAsyncValidation(): Boolean = hasParam("TDFieldOptionAsyncValidation")

/**
 * True when one of the field's links is a bold link ("http://bold") on text found in its title.
 */
fun Field2.hasBoldTitleLink(): Boolean = links.any { it.url == "http://bold" && titleContainsLinkText(this, it) }

/**
 * True when the link has text and the field title contains it.
 */
fun titleContainsLinkText(field: Field2, link: Link): Boolean {
    val linkText = link.string
    val title = field.title
    // Blank link text never counts as a match, even though every title would contain it.
    return !linkText.isNullOrBlank() && title != null && title.contains(linkText)
}

/** Minimum text length from the field data ("min_length"), or null when not set. */
fun getMinLength(field: Field2?): Int? = field?.getFieldData()?.optIntOrNull("min_length")

/** Maximum text length from the field data ("max_length"), or null when not set. */
fun getMaxLength(field: Field2?): Int? = field?.getFieldData()?.optIntOrNull("max_length")

/** Line count from the field data ("number_of_lines"), or null when not set. */
fun Field2.getNumberOfLines(): Int? = getFieldData()?.optIntOrNull("number_of_lines")

/**
 * Numbers are truncated, so 12.9 gives 12; text must parse as a whole integer, so "12.5" gives
 * null, as do missing and JSON null values.
 */
private fun JSONObject.optIntOrNull(key: String): Int? =
    if (has(key) && !isNull(key)) (opt(key) as? Number)?.toInt() ?: optString(key).toIntOrNull() else null

/**
 * Date pattern the field's text is written in: day first with the international option, month
 * first otherwise.
 */
fun getDateFormat(field: Field2?): String =
    if (field?.hasParam("TDFieldOptionInternationalFormat") == true) "dd/MM/yyyy" else "MM/dd/yyyy"

/**
 * Puts a value into the data of the field's action; a field without an action is left alone.
 */
fun Field2.putActionData(key: String, value: Any?) {
    val action = action ?: return
    // A missing data object is created and attached to the action, so later puts add to the same
    // object.
    val actionData = action.data ?: JSONObject().also { action.data = it }
    actionData.put(key, value)
}
