/*
 * Declares how to check SSL socket support and how to choose and configure a socket's protocols.
 */
package ssl.delegate

import okhttp3.Protocol
import javax.net.ssl.SSLSocket

interface SocketProvider {
	fun isSupported(sslSocket: SSLSocket): Boolean
	fun supportsAllSockets(): Boolean
	fun selectProtocol(sslSocket: SSLSocket): String?
	fun configure(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>)
}
