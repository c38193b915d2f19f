package app.websocket

import android.os.Handler
import android.os.Looper
import app.network.ApiClient
import app.network.ResponseError
import app.ui.AppUtils
import app.ui.DebugLog
import app.ui.ScreenParser
import app.ui.TranslationLoader
import com.gardafen.members.sdk.SdkCore
import com.gardafen.members.sdk.data.Action
import com.gardafen.members.sdk.data.Screen
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * The app's web sockets (OkHttp, on ApiClient's client): one per subscribed callback, to the
 * endpoint of its request on the app's server. Once a socket is open the subscription message is
 * sent on it; every frame received then goes to the callback on the main thread. Subscribing,
 * unsubscribing and closing are done on the main thread.
 */
object SocketManager {

	private const val NORMAL_CLOSURE = 1000

	/**
	 * Read and changed only on the main thread (the listener posts its changes there), which is
	 * why it has no lock.
	 */
	private val sockets = ArrayList<Socket>()
	private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

	/** One open socket and the callback it delivers to. */
	class Socket internal constructor(val callback: SocketCallback) {
		internal var webSocket: WebSocket? = null

		val request: SocketRequest
			get() = callback.socketRequest
	}

	/**
	 * The action stored under key in the screen's data, tied to that screen (so findSocket finds
	 * its socket); null when there is none.
	 */
	@JvmStatic
	fun getRefreshAction(screen: Screen?, key: String): Action? {
		val actionObj = AppUtils.getScreenValue(screen, key) as? JSONObject ?: return null
		// Setting the screen is what lets findSocket match the socket later through
		// SocketRequest.screen.
		return ScreenParser.parseAction(actionObj)?.also { it.screen = screen }
	}

	/** The open socket whose request belongs to this screen definition; null when none is. */
	@JvmStatic
	fun findSocket(screen: Screen?): Socket? {
		if (screen == null) return null
		// Matches by identity: a Screen parsed again, even if equal, does not find the socket.
		return sockets.find { it.request.screen === screen }
	}

	/** Closes the socket; its callback gets nothing more. */
	@JvmStatic
	fun closeSocket(socket: Socket) {
		// Removed first, so frames already posted by deliver find the socket gone and are dropped.
		sockets.remove(socket)
		// 1000 is the WebSocket code for a normal closure; no reason text is sent.
		socket.webSocket?.close(NORMAL_CLOSURE, null)
		socket.webSocket = null
	}

	/**
	 * Opens a socket for the callback's request. A callback already subscribed keeps its socket.
	 */
	@JvmStatic
	fun subscribe(callback: SocketCallback) {
		// Compared by identity, so subscribing the same callback twice keeps one socket.
		if (sockets.any { it.callback === callback }) return

		val socket = Socket(callback)
		// The server address is ApiClient's, so the client is made first if it is not yet.
		val client = ApiClient.getInstance(SdkCore.getContext(), ApiClient.requestToken)
		val url = try {
			callback.socketRequest.buildUrl()
		} catch (ex: RuntimeException) {
			DebugLog.error(this, "socket address invalid: " + ex.message)
			// Posted, so onError reaches the callback on the main thread after subscribe has
			// returned, like every other socket call.
			mainHandler.post { callback.onError(ResponseError(500, TranslationLoader.getGenericErrorMessage())) }
			return
		}
		// Added only once the address is valid, so a failed subscribe leaves nothing to
		// unsubscribe.
		sockets.add(socket)
		DebugLog.info(this, "socket open: $url")
		// The listener works from its own WebSocket argument, so it does not depend on this field
		// being set yet.
		socket.webSocket = client.newWebSocket(url, Listener(socket))
	}

	/** Closes the callback's socket, if it has one. */
	@JvmStatic
	fun unsubscribe(callback: SocketCallback) {
		// filter makes a copy, so closeSocket can remove from sockets while this iterates.
		sockets.filter { it.callback === callback }.forEach { closeSocket(it) }
	}

	/** Runs block on the main thread while the socket is still open. */
	private fun deliver(socket: Socket, block: (SocketCallback) -> Unit) {
		mainHandler.post {
			// Socket has no equals of its own, so this is an identity check. A socket closed or
			// failed in the meantime gets nothing.
			if (socket in sockets) {
				block(socket.callback)
			}
		}
	}

	private class Listener(private val socket: Socket) : WebSocketListener() {

		override fun onOpen(webSocket: WebSocket, response: Response) {
			// Runs on OkHttp's thread. The subscription message goes out before any frame is
			// expected.
			webSocket.send(socket.request.buildMessage())
		}

		override fun onMessage(webSocket: WebSocket, text: String) {
			deliver(socket) { it.onFrame(text) }
		}

		override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
			// Binary frames are decoded as UTF-8 and handled like text frames.
			val text = bytes.utf8()
			deliver(socket) { it.onFrame(text) }
		}

		override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
			// The server closes: the close is answered, and the socket is dropped.
			webSocket.close(NORMAL_CLOSURE, null)
			DebugLog.info(this, "socket closed by the server: $code $reason")
			// The callback is not told of a server close. Frames still queued are then dropped by
			// deliver.
			mainHandler.post { sockets.remove(socket) }
		}

		override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
			DebugLog.error(this, "socket failure: " + t.message + (response?.let { ", code " + it.code } ?: ""))
			// With no HTTP response (for example, a connection that never opened) the error
			// carries 500.
			val error = ResponseError(response?.code ?: 500, TranslationLoader.getGenericErrorMessage())
			mainHandler.post {
				// remove is false when closeSocket or a server close came first. So onError
				// arrives at most once, and never after unsubscribe.
				if (sockets.remove(socket)) {
					socket.callback.onError(error)
				}
			}
		}
	}
}
