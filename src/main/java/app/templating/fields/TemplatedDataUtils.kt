package app.templating.fields

import app.template.TemplatedList
import app.ui.AppUtils
import com.gardafen.members.sdk.data.Screen
import org.json.JSONArray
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
        // The action event states and their "actionEventStatesTags" key are both expanded for the
        // same index and size.
        data.expandActionEventStates(index, size)
        data.expandTagsKey("actionEventStatesTags", index, size)
    }

    /**
     * Puts a list's data items into the screen's templated list (the "templated_list" object of
     * the screen data) under dataKey of its "data" object, so the list's fields are built from
     * them. A screen without a templated list object is left as it is.
     */
    @JvmStatic
    fun applyListData(screen: Screen, items: JSONArray, dataKey: String) {
        val templatedList = AppUtils.getScreenValue(screen, "templated_list") as? JSONObject ?: return
        // A missing "data" object is created and put into the templated list, so the items are
        // always stored.
        val data = templatedList.optJSONObject(TemplatedList.DATA_KEY)
            ?: JSONObject().also { templatedList.put(TemplatedList.DATA_KEY, it) }
        // Items already under dataKey are replaced.
        data.put(dataKey, items)
    }
}
