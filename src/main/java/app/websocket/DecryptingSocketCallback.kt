package app.websocket

import app.network.ResponseError
import app.ui.DebugLog
import app.ui.TranslationLoader
import org.json.JSONException
import org.json.JSONObject

/**
 * A socket callback that reads each frame into the JSON object the server sent and hands it to
 * onMessage. The frames are plain JSON text (nothing in the app encrypts or encodes them), so the
 * reading is parsing. A frame the server marks as failed, by the rules ApiClient applies to a
 * response body ("status" of "error", else a non-empty "errors", else an "error" other than null),
 * goes to onError with the body's "error" text. A frame that is not a JSON object is logged and
 * dropped.
 */
abstract class DecryptingSocketCallback(override val socketRequest: SocketRequest) : SocketCallback {

	/** A message from the server, on the main thread. */
	abstract fun onMessage(response: JSONObject)

	/**
	 * Final so that subclasses receive only parsed frames and cannot bypass the failure rules
	 * below.
	 */
	final override fun onFrame(text: String) {
		val json = try {
			JSONObject(text)
		} catch (ex: JSONException) {
			DebugLog.error(this, "socket frame is not a JSON object: " + ex.message)
			return
		}
		if (isSuccess(json)) {
			onMessage(json)
		} else {
			// optString turns a JSON null into the text "null", so that text counts as no message.
			// A missing or empty "error" also gets the generic message.
			val message = json.optString("error").takeIf { it.isNotEmpty() && it != "null" }
				?: TranslationLoader.getGenericErrorMessage()
			onError(ResponseError(500, message))
		}
	}

	private fun isSuccess(json: JSONObject): Boolean {
		if (json.has("status")) {
			// When present, "status" decides alone: any value but "error" is a success, whatever
			// "errors" or "error" hold.
			return json.optString("status") != "error"
		}
		if (json.has("errors")) {
			val errors = json.optString("errors")
			// Only a JSON null or an empty array means no errors. Any other value, "" or {}
			// included, is a failure.
			return errors == "null" || errors == "[]"
		}
		if (json.has("error")) {
			// Any value but null fails, an empty string included; that case then gets the generic
			// message.
			return json.optString("error") == "null"
		}
		// A frame with none of the three keys is a message.
		return true
	}
}
