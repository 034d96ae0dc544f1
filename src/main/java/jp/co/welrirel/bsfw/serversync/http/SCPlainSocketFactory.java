/*
 * Supplies sockets for a plain, non-TLS scheme of the Apache HttpClient connection layer. One
 * shared instance creates SCSocket objects, binds them to a local address when one is asked for,
 * and connects with the timeout read from the request's HttpParams. A socket timeout during
 * connect becomes the client's ConnectTimeoutException.
 */
package jp.co.welrirel.bsfw.serversync.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * SCPlainSocketFactory.
 * <p>
 * The socket factory of the "http" scheme: its plain sockets are SCSocket. <br/>
 */
public final class SCPlainSocketFactory implements SocketFactory {

	/**
	 * The one shared instance; the constructor is private, so getSocketFactory is the only way to
	 * obtain it.
	 */
	private static final SCPlainSocketFactory DEFAULT_FACTORY = new SCPlainSocketFactory();

	public static SCPlainSocketFactory getSocketFactory() {
		return DEFAULT_FACTORY;
	}

	private SCPlainSocketFactory() {
	}

	public Socket createSocket() {
		return new SCSocket();
	}

	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {
		// A caller may pass null to have a fresh SCSocket made here.
		if (sock == null) {
			sock = createSocket();
		}
		// Binds only when a local address or a positive port is asked for; a negative port with an
		// address becomes 0, so the system picks the port.
		if ((localAddress != null) || (localPort > 0)) {
			sock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
		}
		// A timeout of 0 in the params makes Socket.connect wait without limit.
		int timeout = HttpConnectionParams.getConnectionTimeout(params);
		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		try {
			sock.connect(remoteAddress, timeout);
		} catch (java.net.SocketTimeoutException e) {
			throw new ConnectTimeoutException("Connect to " + remoteAddress + " timed out");
		}
		return sock;
	}

	/**
	 * Connections made here are never reported as secure.
	 */
	public boolean isSecure(Socket sock) {
		return false;
	}
}
