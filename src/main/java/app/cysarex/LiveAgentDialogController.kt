/*
 * Tracks whether a live agent has been requested and holds the content for a closing dialog, both
 * read from a JSON object that carries "closeDialog" and "liveAgentStatus". updateFromScreen and
 * updateFromFieldData pull that object out of screen or field data and pass it to updateFromJson,
 * which stores status and dialog data together and then calls the change callback.
 * shouldShowDialog turns true once an update has stored dialog data and a status other than not
 * requested. showDialog builds a one-button dialog from the stored data through the main activity
 * and does nothing before dialog data has been stored.
 */
package app.cysarex

import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import com.gardafen.members.sdk.views.ClickActionListener
import org.json.JSONObject
import java.util.HashMap

class LiveAgentDialogController (
        private val mainActivity: MainActivity,
        private val onLiveAgentStatusChanged: () -> Unit) {

    //region LiveAgentStatus
    enum class LiveAgentStatus(val value: String) {
        NOT_REQUESTED("not_requested"),
        IS_WAITING("is_waiting"),
        IS_ACTIVE("is_active");

        companion object {
            fun fromString(str: String): LiveAgentStatus {
                // A status string that matches no entry, including an empty one, falls back to
                // NOT_REQUESTED.
                return values().firstOrNull { it.value == str } ?: NOT_REQUESTED
            }
        }
    }
    //endregion

    //region Fields
    private var closeDialogData: JSONObject? = null
    /**
     * Only updateFromJson changes this value.
     */
    var status = LiveAgentStatus.NOT_REQUESTED
        private set
    //endregion

    //region Methods
    fun showDialog(color: String?, acceptActionListener: ClickActionListener) = closeDialogData?.run {
        val title = optString("title") ?: ""
        val message = optString("message") ?: ""
        val positiveButtonText = optString("buttonCancel") ?: ""
        val image = optString("image")

        // The dialog's only button takes the "buttonOk" text, the caller's color and the caller's
        // listener.
        val okButton = Field2().apply {
            this.title = optString("buttonOk") ?: ""
            this.color = color
            this.clickActionListener = acceptActionListener
        }

        val buttonList = listOf(okButton)
        mainActivity.showDialog(title, null, message, positiveButtonText, image, buttonList, false, null)
    }

    fun updateFromJson(data: JSONObject) {
        // Both keys must be present; otherwise status, dialog data and the callback are all left
        // untouched.
        if (data.has("closeDialog") && data.has("liveAgentStatus")) {
            val statusString = data.optString("liveAgentStatus") ?: ""
            status = LiveAgentStatus.fromString(statusString)
            // optJSONObject yields null when "closeDialog" is not an object, so dialog data is
            // cleared even though the status was updated.
            closeDialogData = data.optJSONObject("closeDialog")
            onLiveAgentStatusChanged()
        }
    }
    //endregion

    //region Accessors
    val shouldShowDialog: Boolean
        get() = closeDialogData != null && isRequested

    val isRequested: Boolean
        get() = status != LiveAgentStatus.NOT_REQUESTED

    fun updateFromScreen(screen: Screen) {
        // A missing or non-object "screen_data" becomes an empty object, which lacks both keys and
        // so changes nothing.
        updateFromJson(screen.data["screen_data"] as? JSONObject ?: JSONObject())
    }

    fun updateFromFieldData(hashData: HashMap<String, Any?>) {
        updateFromJson(hashData["field_data"] as? JSONObject ?: JSONObject())
    }
    //endregion

    //region Companion
    companion object
    //endregion
}
