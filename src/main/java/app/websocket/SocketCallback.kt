package app.websocket

import app.network.ResponseError

/**
 * Subscribes to a socket through SocketManager.subscribe. Every call comes on the main thread, and
 * none comes once the callback is unsubscribed or its socket is closed.
 */
interface SocketCallback {
	/** What to subscribe to. */
	val socketRequest: SocketRequest

	/** A text frame the server sent on the socket. */
	fun onFrame(text: String)

	/**
	 * The socket failed (it could not connect or the connection broke; it is closed then) or the
	 * server sent an error.
	 */
	fun onError(error: ResponseError)
}
