/*
 * Wraps one socket provider that a factory builds from the first matching SSL socket and then
 * reuses for every later socket. Protocol selection and configuration go to that delegate; before
 * a matching socket is seen they return null or do nothing.
 */
package ssl.delegate

import okhttp3.Protocol
import javax.net.ssl.SSLSocket

class DelegatingSocketProvider(private val socketAdapterFactory: SocketAdapterFactory) : SocketProvider {
	private var delegate: SocketProvider? = null

	// The delegate is created lazily from the first socket that the factory accepts
	@Synchronized private fun getDelegate(socket: SSLSocket): SocketProvider? {
		if (delegate == null && socketAdapterFactory.matchesSocket(socket)) {
			delegate = socketAdapterFactory.createSocketProvider(socket)
		}
		return delegate
	}

	override fun isSupported(sslSocket: SSLSocket): Boolean {
		// Support is decided by the factory alone, so a socket can count as supported before any
		// delegate exists.
		return socketAdapterFactory.matchesSocket(sslSocket)
	}

	override fun supportsAllSockets(): Boolean {
		return true
	}

	override fun selectProtocol(sslSocket: SSLSocket): String? {
		return getDelegate(sslSocket)?.selectProtocol(sslSocket)
	}

	override fun configure(sslSocket: SSLSocket, hostname: String?, protocols: List<Protocol>) {
		getDelegate(sslSocket)?.configure(sslSocket, hostname, protocols)
	}

	interface SocketAdapterFactory {
		fun matchesSocket(sslSocket: SSLSocket): Boolean
		fun createSocketProvider(sslSocket: SSLSocket): SocketProvider
	}
}
