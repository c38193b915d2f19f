package app.websocket

import app.network.ApiClient
import app.network.ServerRequest
import app.ui.JsonConverter
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Screen
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

/**
 * What a socket subscribes to: a screen's refresh action, whose value is the endpoint (joined to
 * the server address like the path of any request, see ApiClient.resolveUrl), the screen's request,
 * whose parameters go out as the subscription message once the socket is open, and the caller's URL
 * parameters, read each time the socket connects.
 */
class SocketRequest(
	val action: Action,
	val request: ServerRequest,
	private val urlParams: () -> Map<String, Any>
) {

	/** The screen whose data held the action (see SocketManager.getRefreshAction). */
	val screen: Screen?
		get() = action.screen

	/**
	 * The socket address: the endpoint on the app's server with the URL parameters as its query,
	 * ws:// for an http:// server and wss:// for an https:// one. Values are written as ApiClient
	 * writes the query of a GET (their toString). Throws a RuntimeException when the action has no
	 * endpoint or the address is not a valid URL.
	 */
	fun buildUrl(): String {
		// toHttpUrl throws an IllegalArgumentException for an address that is not http or https;
		// subscribe catches it as a RuntimeException.
		val builder = ApiClient.resolveUrl(action.value).toHttpUrl().newBuilder()
		for ((key, value) in urlParams()) {
			// addQueryParameter encodes each value. For example, "page" to 2 adds "page=2" to the
			// query.
			builder.addQueryParameter(key, value.toString())
		}
		val url = builder.build().toString()
		return when {
			url.startsWith("https://") -> "wss://" + url.removePrefix("https://")
			url.startsWith("http://") -> "ws://" + url.removePrefix("http://")
			else -> url
		}
	}

	/** The subscription message: the request's parameters as a JSON object. */
	fun buildMessage(): String {
		// The parameters are copied first, and the copy is what becomes the message.
		return (JsonConverter.wrap(HashMap(request.params)) as JSONObject).toString()
	}

	override fun toString(): String {
		return "SocketRequest{action=$action, params=${request.params}}"
	}
}
