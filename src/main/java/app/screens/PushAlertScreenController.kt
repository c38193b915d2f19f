/*
 * Adds push-alert handling on top of the detail-data screen. After the base setup, each field
 * whose action type is pushAlert gets the current request's parameters, except value, copied into
 * its action data. Then {{provider_name}} in its message_text is replaced. When a server response
 * arrives, the first CareTeamListScreen on the navigator stack removes its selected row.
 */
package app.screens

import app.network.ServerResponse
import com.gardafen.members.sdk.data.Field2
import com.gardafen.members.sdk.data.Screen
import org.json.JSONObject

class PushAlertScreenController : DetailDataScreenController() {

    override fun onResponse(responseHandler: ServerResponse) {
        super.onResponse(responseHandler)
        for (controller in navigator.screenStack) {
            if (controller is CareTeamListScreen) {
                controller.removeRow(controller.selectedRow.getRowData().rowIndex)
                break
            }
        }
    }

    override fun onScreenSet(screen: Screen) {
        super.onScreenSet(screen)

        // Process the push_alert actions
        val fields = screen.fields
            .filter {
                it?.action?.type == "pushAlert"
            }

        for (field: Field2 in fields) {
            val data = field.action.data

            // template must run first, so a provider_name that comes only from the request params
            // is present for the replacement.
            template(data)
            replaceProviderName(data)
        }
    }

    private fun template(data: JSONObject) {
        request.params.entries.forEach {
            if (it.key == "value")
                return@forEach
            // put overwrites any key already in the action data with the request's value.
            data.put(it.key, it.value)
        }
    }

    private fun replaceProviderName(data: JSONObject) {
        val messageText = data.optString("message_text")
        val providerName = data.optString("provider_name")
        messageText?.let { text ->
            if (!text.isNullOrBlank()) {
                providerName?.let { provider ->
                    if (!provider.isNullOrBlank()) {
                        data.put("message_text", text.replace("{{provider_name}}", provider))
                    }
                }
            }
        }
    }

    companion object
}
