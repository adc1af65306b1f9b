/*
 * Runs a local TCP relay. main checks that the controller is reachable, binds a listener on the
 * loopback port, then loops forever accepting local connections. Each accepted connection gets its
 * own controller connection, plain or TLS as the system properties select, and two threads that
 * each run a ControllerRelay copying bytes one way. The two threads share one SocketInfo per side,
 * whose synchronized half-close methods let each direction end on its own and close a socket only
 * when both its halves are done.
 */
package obnonex.relay;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import obnonex.connectivity.CustomTrustStoreReader;
import obnonex.connectivity.MessageTransporter;
import obnonex.safezone.Configuration;

public final class ControllerRelay implements Runnable {
	
	/**
	 * Read once at class load; when false, all debug output and the per-connection diagnostics are
	 * skipped.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("com.obnonex.debug.mc");
	
	private static final int BUFFER_SIZE = 1024 * 4;
	
	private static final String CONTROLLER_HOST = System.getProperty("com.obnonex.ControllerHost");
	/**
	 * Integer.getInteger returns null when the property is missing or not a number, so this
	 * property and ControllerRelayPort must be set, or unboxing fails while the class initializes.
	 */
	private static final int CONTROLLER_PORT = Integer.getInteger("com.obnonex.ControllerPort");
	private static final int LOCAL_PORT = Integer.getInteger("com.obnonex.ControllerRelayPort");
	private static final boolean CONTROLLER_SECURE = Boolean.getBoolean("com.obnonex.ControllerSecure");
	/**
	 * Validation stays on unless the property is exactly "false" in any letter case; unset or any
	 * other value keeps it on.
	 */
	private static final boolean CONTROLLER_SSL_CERTIFICATE_VALIDATION = ! "false".equalsIgnoreCase(System.getProperty("com.obnonex.ControllerSSLCertificateValidation"));
	private static final String TRUST_STORE = System.getProperty("com.obnonex.trustStore");
	private static final String TRUST_STORE_PASSWORD = System.getProperty("com.obnonex.trustStorePassword");
	
	/**
	 * When true, main does not start ParentShutdownWatcher.
	 */
	private static final boolean SHOULD_NEVER_DIE = Boolean.getBoolean("com.obnonex.ControllerRelayDaemon");
	
	
	/**
	 * Opens a fresh connection on each call; used both by the startup test and once per accepted
	 * agent connection.
	 */
	private static Socket connectToController() throws Exception {
		final Socket socket;
		if ( CONTROLLER_SECURE ) {
			SocketFactory sslSocketFactory = getCachedSSLSocketFactory();
			socket = sslSocketFactory.createSocket(CONTROLLER_HOST, CONTROLLER_PORT);
		} else {
			debug("Connecting to controller using plain socket.");
			socket = new Socket(CONTROLLER_HOST, CONTROLLER_PORT);
		}
		return socket;
	}

	private static SocketFactory cachedSSLSocketFactory = null;
	/**
	 * Builds the factory on first use and reuses it for every later secure connection.
	 */
	private static SocketFactory getCachedSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {		
		if ( cachedSSLSocketFactory == null ) {
			cachedSSLSocketFactory = selectSSLSocketFactory();
		}
		return cachedSSLSocketFactory;
	}

	/**
	 * A configured trust store takes precedence, so ControllerSSLCertificateValidation only
	 * matters when com.obnonex.trustStore is unset.
	 */
	private static SocketFactory selectSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
		if ( useObnonexTrustStore() ) {
			debug("Connecting to controller using secure socket with custom trust store.");
			final CustomTrustStoreReader trustStoreReader = new CustomTrustStoreReader(TRUST_STORE, TRUST_STORE_PASSWORD);
			return trustStoreReader.createSslSocketFactory();
		}
		
		if ( CONTROLLER_SSL_CERTIFICATE_VALIDATION ) {
			debug("Connecting to controller using secure socket.");
			return SSLSocketFactory.getDefault();
		} else {
			debug("Connecting to controller using secure socket without certificate validation.");
			return MessageTransporter.makeTrustAllSSLSocketFactory();
		}
	}
	
	private static boolean useObnonexTrustStore() {
		return TRUST_STORE != null;
	}
	
	public static void main(final String[] args) {
		printFlags();
		if ( SHOULD_NEVER_DIE ) {
			debug("Relay was configured NOT to shutdown when the starting process has ended. 'Daemon' is an 'advisory' flag.");
		} else {
			ParentShutdownWatcher.start();
		}
		
		// The non-short-circuit & runs both steps even if the connectivity test fails, so both
		// report their errors before the process exits with -1.
		boolean shouldContinue = (testControllerConnectivity() & createServerSocket());
		if ( ! shouldContinue ) {
			Runtime.getRuntime().exit(-1);
		}
		// Never returns; each iteration handles one connection, and the copying runs on other
		// threads so the next accept is not delayed.
		while ( true ) {
			acceptAgentRequest();
		}
	}
	
	private static ServerSocket serverSocket;
	
	private static boolean createServerSocket() {
		try {
			final int backlog = 50;
			InetAddress loopbackAddress = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
			serverSocket = new ServerSocket(LOCAL_PORT, backlog, loopbackAddress);
			return true;
		} catch (Throwable e) {
			e.printStackTrace(Configuration.getSystemErr());
			return false;
		}
	}
	
	private static boolean testControllerConnectivity() {
		boolean connected = false;
		try {
			Socket socket = connectToController();
			// A socket from either factory is connected on creation, so reaching this line
			// normally yields true; the socket is only a probe and is closed at once.
			connected = socket.isConnected();
			socket.close();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		if ( connected ) {
			debug("Connectivity test to controller passed.");
		} else {
			debug("Connectivity test to controller failed.");
		}
		return connected;
	}

	/**
	 * Blocks in accept, then pairs the new local socket with a new controller socket; the first
	 * thread copies local to controller and the second the reverse, both sharing the same two
	 * SocketInfo objects.
	 */
	private static void acceptAgentRequest() {
		SocketInfo agent = null;
		SocketInfo controller = null;
		try {
			final Socket agentSocket = serverSocket.accept();
			agent = new SocketInfo(agentSocket);
			final Socket controllerSocket = connectToController();
			if ( DEBUG ) {
				debug("Binding to controller was successful.");
				debug("    agent side connected: " + agentSocket.isConnected());
				debug("    controller side connected: " + controllerSocket.isConnected());
				debug("    connected to port: " + controllerSocket.getPort() + " Next, is data transfer.");
			}
			
			controller = new SocketInfo(controllerSocket);
			
			// Agent -> Controller
			Thread agentToControllerThread = new Thread(new ControllerRelay(agent, controller));
			// Daemon threads do not keep the JVM alive once it is asked to exit.
			agentToControllerThread.setDaemon(true);
			agentToControllerThread.start();
			
			// Controller -> Agent
			Thread controllerToAgentThread = new Thread(new ControllerRelay(controller, agent));
			controllerToAgentThread.setDaemon(true);
			controllerToAgentThread.start();
			
		} catch (Throwable e) {
			debug(e);
			if ( agent != null ) {
				agent.close();
			}
			if ( controller != null ) {
				controller.close();
			}
			
			try {
				// Wait a moment before accepting the next request.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				// Ignore and just continue.
			}
		}
	}

	private static void debug(final String s) {
		if ( DEBUG ) {
			Configuration.getSystemOut().println(s);
			Configuration.getSystemOut().flush();
		}
	}
	
	private static void debug(final Throwable e) {
		if ( DEBUG ) {
			e.printStackTrace(Configuration.getSystemErr());
			Configuration.getSystemErr().flush();
		}
	}
	
	/**
	 * Returns true for the first eight calls only; synchronized so two relay threads cannot both
	 * consume the same count.
	 */
	private static synchronized boolean shouldPrintDebugForSocketException() {
		return onlySeveralTimesPrintSocketException-- > 0;
	}
	// Instead of spamming the logs, only the first few "Socket closed" stack traces are printed.
	private volatile static int onlySeveralTimesPrintSocketException = 8;

	private final SocketInfo fromSocket;
	private final SocketInfo toSocket;
	/**
	 * Each direction has its own 4096-byte buffer, so the two threads never share one.
	 */
	private final byte[] buffer;
	
	private ControllerRelay(final SocketInfo fromSocket, final SocketInfo toSocket) {
		this.fromSocket = fromSocket;
		this.toSocket = toSocket;
		this.buffer = new byte[BUFFER_SIZE];
	}
	
	/**
	 * In finally, the thread half-closes only its own direction: it stops reading from the source
	 * and ends writing to the destination. When the agent-to-controller copy ends, agent input and
	 * controller output close; once the reverse copy also ends, each SocketInfo has both halves
	 * closed and closes its socket.
	 */
	@Override
	public void run() {
		try {
			transfer();
		} catch ( SocketException sE ) {
			// The sockets are closed lazily, so during transfer the socket may get closed.
			if ( DEBUG ) {
				String message = sE.getMessage();
				if ( "Socket closed".equals(message) ) {
					if ( shouldPrintDebugForSocketException() ) {
						debug("The below stacktrace is for debug only.");
						sE.printStackTrace(Configuration.getSystemOut());
					} else {
						debug("Socket closed");
					}
				} else {
					debug(sE);
				}
			}
		} catch (Throwable e) {
			debug(e);
		} finally {
			fromSocket.closeInput(); // whether it got closed early or late, close it.
			toSocket.closeOutput(); // whether it got closed early or late, close it.
		}
	}

	private void transfer() throws Exception {
		while (true) {
			// Blocks until data arrives and returns at most 4096 bytes per pass; -1 at end of
			// stream ends the copy.
			int length = fromSocket.input.read(this.buffer);
			if (length < 0) {
				break;
			}
			toSocket.output.write(this.buffer, 0, length);
		}
	}
	
	private static void printFlags() {
		if ( !DEBUG ) {
			return;
		}
		String newline = "\n    ";
		StringBuilder sb = new StringBuilder(1000);
		// The password shows as asterisks when set and as null when unset, so its value is never
		// printed.
		sb.append(ControllerRelay.class.getName() + " configuration:")
		  .append(newline).append("com.obnonex.ControllerHost").append("=").append(CONTROLLER_HOST)
		  .append(newline).append("com.obnonex.ControllerPort").append("=").append(CONTROLLER_PORT)
		  .append(newline).append("com.obnonex.ControllerRelayPort").append("=").append(LOCAL_PORT)
		  .append(newline).append("com.obnonex.ControllerSecure").append("=").append(CONTROLLER_SECURE)
		  .append(newline).append("com.obnonex.ControllerSSLCertificateValidation").append("=").append(CONTROLLER_SSL_CERTIFICATE_VALIDATION)
		  .append(newline).append("com.obnonex.trustStore").append("=").append(TRUST_STORE)
		  .append(newline).append("com.obnonex.trustStorePassword").append("=").append(TRUST_STORE_PASSWORD != null ? "********" : null)
		  .append(newline).append("com.obnonex.ControllerRelayDaemon").append("=").append(SHOULD_NEVER_DIE);
		
		debug(sb.toString());
	}
	
	
	/**
	 * Wraps one socket with its streams; the two relay threads of a connection call into the same
	 * instance, so every close method is synchronized.
	 */
	static final class SocketInfo {
		private final Socket socket;
		private final InputStream input;
		private final OutputStream output;
		
		/**
		 * Each flag is set once its close step has run, even if that step threw, so no step runs
		 * twice.
		 */
		private boolean socketClosed;
		private boolean inputClosed;
		private boolean outputClosed;
		
		SocketInfo(Socket socket) throws Exception {
			this.socket = socket;
			this.input = socket.getInputStream();
			this.output = socket.getOutputStream();
		}

		synchronized void close() {
			closeInput();
			closeOutput();
			closeSocket();
		}
		
		/**
		 * Half-closes the read side; if the write side is already closed, the whole socket is
		 * closed too.
		 */
		synchronized void closeInput() {
			if ( !inputClosed ) {
				try {
					socket.shutdownInput();
				} catch (UnsupportedOperationException e) {
					closeSocket(); // SSLSocket before Java 11 cannot half-close: close it whole, as before
				} catch (Throwable e) {
					// ignored
				}
				inputClosed = true;
			}
			if ( outputClosed && !socketClosed ) {
				closeSocket();
			}
		}
		
		synchronized void closeOutput() {
			if ( !outputClosed ) {
				try {
					socket.shutdownOutput();
				} catch (UnsupportedOperationException e) {
					closeSocket(); // SSLSocket before Java 11 cannot half-close: close it whole, as before
				} catch (Throwable e) {
					// ignored
				}
				outputClosed = true;
			}
			if ( inputClosed && !socketClosed ) {
				closeSocket();
			}
		}
		
		/**
		 * Closes the socket once; later calls do nothing.
		 */
		synchronized void closeSocket() {
			if ( !socketClosed ) {
				try {
					socket.close();
				} catch (Throwable e) {
					// ignored
				}
				socketClosed = true;
			}
		}
	}
}
