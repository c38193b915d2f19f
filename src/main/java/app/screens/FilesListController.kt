/*
 * Lists files for a screen. getListData returns the files array from screen_data, or null when
 * screen_data is not a JSON object. buildRows turns each entry that FileContent's deserializer
 * accepts into a FileListItem row.
 */
package app.screens

import app.tablerows.FileListItem
import com.gardafen.members.sdk.data.FileContent
import org.json.JSONArray
import org.json.JSONObject

class FilesListController : RowListScreen() {

    override fun getListData(): JSONArray? {
        val screenDataJson = screenData.data["screen_data"] as? JSONObject ?: return null
        return screenDataJson.optJSONArray("files")
    }

    override fun buildRows() {
        rows.clear()

        rowsData?.let { data ->
            for (i in 0 until data.length()) {
                val d = data.getJSONObject(i)
                if (d != null) {

                    d.let {
                        // Entries the deserializer rejects with null are skipped, so there can be
                        // fewer rows than array entries.
                        FileContent.JsonDeserializer.fromJson(it)?.let { fileContent ->
                            val item = FileListItem(fileContent, this)
                            rows.add(item)
                        }
                    }
                }
            }
        }
    }

    override fun getEmptyTitle(isEmpty: Boolean): String {
        // Only the screen named FilesList uses its own title as the empty-list title.
        return if (screenData.name == "FilesList") {
            screenData.title
        } else super.getEmptyTitle(isEmpty)
    }

    companion object
}
