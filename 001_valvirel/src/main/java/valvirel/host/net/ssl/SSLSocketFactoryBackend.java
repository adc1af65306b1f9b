/*
 * Wraps a host SSLSocketFactory and converts each socket it creates into an SSLSocketBackend.
 * Address arguments arrive as InetAddressStruct values, and InetAddressBackend turns them into
 * host addresses. Every creation path funnels through newSocketBackend, which yields null when the
 * factory returns null.
 */
package valvirel.host.net.ssl;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.host.net.InetAddressBackend;
import valvirel.host.net.InetAddressStruct;
import valvirel.host.net.SocketBackend;

public final class SSLSocketFactoryBackend {

	private SSLSocketFactory factory;

	/**
	 * This constructor is package-private, so instances can only be created by classes in this
	 * package.
	 */
	SSLSocketFactoryBackend(SSLSocketFactory factory) { this.factory = factory; }

	/**
	 * Layers TLS over an existing connection by unwrapping the backend's host socket and handing
	 * it to the factory. autoClose decides whether closing the TLS socket also closes that
	 * underlying socket. A null backend is passed on as a null socket.
	 */
	public SSLSocketBackend createSocket(SocketBackend s, String host, int port, boolean autoClose) throws IOException {
		Socket sock = null;

		if (s != null) {
			sock = s.getSocket();
		}

		return newSocketBackend(factory.createSocket(sock, host, port, autoClose));
	}

	public String[] getDefaultCipherSuites() { return factory.getDefaultCipherSuites(); }

	public String[] getSupportedCipherSuites() { return factory.getSupportedCipherSuites(); }

	private static SSLSocketBackend newSocketBackend(Socket s) throws IOException {
		SSLSocketBackend ret = null;

		if (s != null) {
			// A socket of any other type is reported to the crypto self-test and, if that call
			// returns, leaves the result null.
			if (s instanceof SSLSocket) {
				ret = new SSLSocketBackend((SSLSocket) s);
			}

			else {
				BuiltInSelfTest.CRYPTO.failIfEnabled("invalid socket");
			}
		}

		return ret;
	}

	public SSLSocketBackend createSocket() throws IOException { return newSocketBackend(factory.createSocket()); }

	public SSLSocketBackend createSocket(String host, int port) throws IOException, UnknownHostException {
		return newSocketBackend(factory.createSocket(host, port));
	}

	public SSLSocketBackend createSocket(String host, int port, InetAddressStruct localAddress, int localPort) throws IOException, UnknownHostException {
		return newSocketBackend(factory.createSocket(host, port, InetAddressBackend.fromStruct(localAddress), localPort));
	}

	public SSLSocketBackend createSocket(InetAddressStruct address, int port) throws IOException {
		return newSocketBackend(factory.createSocket(InetAddressBackend.fromStruct(address), port));
	}

	public SSLSocketBackend createSocket(InetAddressStruct address, int port, InetAddressStruct localAddress, int localPort) throws IOException {
		return newSocketBackend(factory.createSocket(InetAddressBackend.fromStruct(address), port, InetAddressBackend.fromStruct(localAddress), localPort));
	}
}
