package app.screen

import app.network.ServerRequest
import app.ui.AppUtils
import app.ui.JsonConverter
import app.ui.isGuestSession
import com.gardafen.members.sdk.SdkCore
import app.db.AppStrings
import app.db.BoolIds
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the [ServerRequest] for a screen and fills in its parameters:
 * params carried over from the last response, the source screen, the
 * logged in member, any selected data, Kinsa availability, demo mode,
 * location status if flagged, and the supported biometrics.
 */
class RequestParamsBuilder(private val vcDataProvider: ViewControllerDataProvider) {
    private val context get() = vcDataProvider.context
    private val queue get() = vcDataProvider.queue
    private val activity get() = vcDataProvider.activity
    private val screenData get() = vcDataProvider.screenData
    private val selectedData get() = vcDataProvider.selectedData
    private val request get() = vcDataProvider.request
    private val response get() = vcDataProvider.response
    fun addRequestParams(request: ServerRequest) {
        // dont add params if TDScreenOptionDontSendParams
        if (screenData.params.contains("TDScreenOptionDontSendParams")) return
        // add the params from the last response
        if (response?.json != null) {
            // A body that cannot be converted is ignored, and the request continues without it.
            try {
                val jsonObject =
                    JsonConverter.toMap(response?.json)
                // Response keys are added first, so any later assignment with the same key
                // overwrites them.
                request.params.putAll(jsonObject)
            } catch (_: Exception) {
            }
        }
        // track the source screen
        request.setScreen(queue)
        // for requests, always include the current logged in member if there is one
        val sessionData = SdkCore.session
        // Guest sessions never send a member id, even when a session exists.
        if (sessionData != null && !activity.isGuestSession) {
            request.params["logged_in_member_id"] =
                sessionData.memberID
        }

        // include any selected data
        if (selectedData.size > 0) {
            if (
                "url_request_data" in selectedData &&
                selectedData["url_request_data"] is HashMap<*, *>
            ) {
                val allSelectedData =
                    selectedData["url_request_data"] as HashMap<*, *>
                // Only String keys are copied. Values go in directly and are not wrapped in
                // selectedData.
                for (key in allSelectedData.keys) {
                    if (key is String) {
                        request.params[key] = allSelectedData[key]
                    }
                }
            } else if (
                "url_request_data" in selectedData &&
                selectedData["url_request_data"] is JSONObject
            ) {
                val allSelectedData =
                    selectedData["url_request_data"] as JSONObject
                // Each key is looked up through the JSON object. A failed lookup skips that key
                // only.
                if (allSelectedData.keys().hasNext()) {
                    val iter = allSelectedData.keys()
                    while (iter.hasNext()) {
                        val key = iter.next()
                        try {
                            request.params[key] = allSelectedData[key]
                        } catch (_: JSONException) {
                        }
                    }
                }
            } else {
                // Without url_request_data, the whole selectedData map is sent under a single key.
                request.params["selectedData"] = selectedData
            }
        }

        // report whether the Kinsa app is installed
        val isKinsaInstalled =
            AppUtils.isAppInstalled(
                context,
                context.resources.getString(AppStrings.kinsaAppPackage),
            )
        // The app check runs on every call, even when the option is off.
        if (screenData.params.contains("TDScreenOptionKinsaAvailability") &&
            isKinsaInstalled
        ) {
            request.params["is_kinsa_app_available"] = true
        }

        // send the demo mode flag on phones only
        if (!activity.resources.getBoolean(BoolIds.isTablet)) {
            if (SdkCore.getBooleanPref(
                    "demo_mode_enabled",
                    false,
                )
            ) {
                // The flag is sent as the string "1" and is never sent as false.
                request.params["demo_mode_enabled"] = "1"
            }
        }

        if (screenData.params.contains("TDScreenOptionIncludeAppEntryParams")) {
            request.params["service_status_bluetooth"] =
                AppUtils.bluetoothServiceStatus()
            request.params["service_status_location"] =
                AppUtils.locationServiceStatus(context)
            request.params["permission_status_location"] =
                AppUtils.permissionStatus(
                    context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                )
            // The flag is true whenever fine location is not granted. It is left out otherwise.
            if (activity.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) !=
                android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                request.params["can_ask_for_location_permission"] = true
            }
        }
        // add the supported device biometrics
        request.params["supported_biometrics"] =
            activity.biometrics.supported()
    }

    /**
     * Returns a copy of [request], creating the request first if there is
     * none, and attaches the copy to the queue screen.
     *
     * For `ConsultationMembers` screens an error is reported when
     * `member_id` is missing.
     */
    fun buildRequest(): ServerRequest {
        // Creates and stores a request through the provider when there is none, so later calls
        // reuse it.
        if (request == null) {
            vcDataProvider.request = ServerRequest()
        }
        // Callers get a copy, so any changes to it do not reach the stored request.
        val req = request?.copyRequest() ?: ServerRequest()
        queue.attachRequest(req)
        if (screenData.name == "ConsultationMembers") {
            val memberId =
                req.params["member_id"]?.toString()
            if (memberId.isNullOrEmpty()) {
                // A missing member_id is only reported. The request is still returned.
                SdkCore.listener.onException(
                    Exception("ConsultationMembers, member_id empty"),
                )
            }
        }
        return req
    }
}
