package valvirel.host.misc;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

@Inaccessible
public class SocketUtils {

	public volatile boolean hasData;

	/**
	 * Original socket timeout as set up by the external program using standard
	 * Java API.
	 */
	private int userTimeout;

	/**
	 * Starts as a boxed 0 rather than a socket, so with the no-arg constructor setupTimeout
	 * changes no socket.
	 */
	private Object socketEnv = 0;

	public SocketUtils() {
		hasData = false;
		userTimeout = 0;
	}

	public SocketUtils(Object socketEnv) {
		this();
		this.socketEnv = socketEnv;
		int currentTimeout = 0; // timeout == 0..server keeps waiting, no exception thrown
		if (socketEnv instanceof ServerSocket) {
			try {
				currentTimeout = ((ServerSocket) this.socketEnv).getSoTimeout(); // get the current timeout
				((ServerSocket) this.socketEnv).setSoTimeout(currentTimeout);
			} catch (IOException e) {
				VMLog.debugWithTrace(LogCategory.WARN, "This should not happen.");
				VMLog.debug(LogCategory.WARN, e);
			}
		} else if (socketEnv instanceof DatagramSocket) {
			try {
				currentTimeout = ((DatagramSocket) this.socketEnv).getSoTimeout(); // get the current timeout
				((DatagramSocket) this.socketEnv).setSoTimeout(userTimeout);
			} catch (IOException e) {
				VMLog.debugWithTrace(LogCategory.WARN, "This should not happen.");
				VMLog.debug(LogCategory.WARN, e);
			}
		} else {
			VMLog.__assert(false, "The provided socket is not supported");
		}
		// The socket's current timeout becomes the user timeout and is applied back to the socket.
		setupTimeout(currentTimeout);
	}

	/**
	 * Set the timeout value based on the value set up by the external program
	 */
	public void setupTimeout(int timeout) {
		// A timeout of 0 is accepted and means no timeout; hasTimeoutExpired then never reports
		// expiry.
		if (timeout < 0)
			throw new IllegalArgumentException("connect: timeout can't be negative");

		userTimeout = timeout;
		try {
			if (socketEnv instanceof ServerSocket) {
				((ServerSocket) socketEnv).setSoTimeout(userTimeout);
			} else if (socketEnv instanceof DatagramSocket) {
				((DatagramSocket) socketEnv).setSoTimeout(userTimeout);
			}
		} catch (Throwable t) {
			VMLog.errorWithTrace("Setup of SoTimeout failed.\n" + t.getMessage());
		}
	}

	/**
	 * Clears the data flag when not receiving.
	 */
	public void setReceiving(Thread t, boolean status) {
		// Only clearing is acted on; the thread argument and a true status are ignored.
		if (status == false)
			hasData = false;
	}

	public boolean hasTimeoutExpired(long timeConsumed) {
		boolean expired = false;

		// Expiry is reported 30 ms early: with a 1000 ms timeout, 971 ms consumed already counts
		// as expired, while 970 ms does not.
		if (userTimeout > 0 && timeConsumed + 30 > userTimeout)
			expired = true;

		return expired;
	}

	public int getUserTimeout() {
		return userTimeout;
	}

	public void setUserTimeout(int timeout) {
		userTimeout = timeout;
	}

}
