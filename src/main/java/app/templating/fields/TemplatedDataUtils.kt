package app.templating.fields

import org.json.JSONObject

object TemplatedDataUtils {

    /**
     * Marks the item at index (of size items) as the selected one in a templated field's data:
     * stores it under "selected_index" and expands the "$...:prefix" tags of the data's action
     * event states for that index, as building the item's own field does. An index of -1 selects
     * no item.
     */
    @JvmStatic
    fun setSelectedIndex(data: JSONObject, index: Int, size: Int) {
        data.put("selected_index", index)
        data.expandActionEventStates(index, size)
        data.expandTagsKey("actionEventStatesTags", index, size)
    }
}
