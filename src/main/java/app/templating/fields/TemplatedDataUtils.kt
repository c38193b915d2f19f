package app.templating.fields

import app.template.TemplatedList
import com.gardafen.members.sdk.data.Field2
import org.json.JSONObject

/**
 * Helpers for screens that show one templated item at a time, such as the selected entry of a
 * list.
 */
object TemplatedDataUtils {

    /**
     * The field built from [fieldKey]'s template for the data item at [index] of [dataKey].
     */
    fun getTemplatedFieldDataModel(
        templatedList: TemplatedList,
        index: Int,
        fieldKey: String,
        dataKey: String,
    ): Field2 = templatedList.buildFieldAt(index, fieldKey, dataKey)

    /**
     * Resolves the "$type:prefix" tags of a field's data for the item at [index] of [size], as is
     * done for each built item. The data is changed in place, so pass a copy to keep the
     * templated tags.
     */
    fun setSelectedIndex(fieldData: JSONObject, index: Int, size: Int) {
        fieldData.expandActionEventStates(index, size)
        fieldData.expandTagsKey("actionEventStatesTags", index, size)
    }
}
