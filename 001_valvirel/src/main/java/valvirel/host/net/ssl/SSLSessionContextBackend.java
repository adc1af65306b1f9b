/*
 * Wraps a host SSLSessionContext, forwarding its timeout and cache-size settings unchanged and
 * turning its sessions into SSLSessionBackend wrappers. Session lookups go through a one-entry
 * cache, so asking twice in a row for the same host session yields the same wrapper object.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import valvirel.core.cache.Pair;

@Inaccessible
public class SSLSessionContextBackend {

	private final SSLSessionContext hostSessionContext;

	/**
	 * Holds the last host session handed out, paired with its wrapper. It is matched by reference
	 * identity and replaced whenever a different session is looked up.
	 */
	private Pair lastHostSession;

	public Pair lastGuestSession;

	public SSLSessionContextBackend(SSLSessionContext hostSessionContext) { 
		this.hostSessionContext = hostSessionContext;
	}

	public SSLSessionBackend getSession(byte[] sessionId) {
		SSLSession hostSession = hostSessionContext.getSession(sessionId); // may be null

		if (hostSession == null) {
			return null;
		}

		// reuse the wrapper when the same host session is requested again
		Pair last = lastHostSession;

		if ((last != null) && last.keyRef == hostSession) {
			return (SSLSessionBackend) (last.valueRef);
		}

		SSLSessionBackend ret = new SSLSessionBackend(hostSession);
		lastHostSession = new Pair(hostSession, ret);

		return ret;
	}

	public byte[][] getIds() {
		// Collections.list drains the enumeration into a list, and an empty context gives a
		// zero-length array.
		List<byte[]> sessionIds = Collections.list(hostSessionContext.getIds());
		return sessionIds.toArray(new byte[sessionIds.size()][]);
	}

	public void setSessionTimeout(int seconds) { hostSessionContext.setSessionTimeout(seconds); }

	public int getSessionTimeout() { return hostSessionContext.getSessionTimeout(); }

	public void setSessionCacheSize(int size) { hostSessionContext.setSessionCacheSize(size); }

	public int getSessionCacheSize() { return hostSessionContext.getSessionCacheSize(); }
}
