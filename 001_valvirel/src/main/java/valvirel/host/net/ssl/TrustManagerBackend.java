/*
 * Wraps host TrustManager objects one to one and converts whole arrays in both directions, keeping
 * their order and length. A null array maps to null and an empty array to an empty one.
 */
package valvirel.host.net.ssl;

import javax.net.ssl.TrustManager;

public class TrustManagerBackend {

	private final TrustManager trustManager;

	private TrustManagerBackend(TrustManager trustManager) { this.trustManager = trustManager; }

	public static TrustManagerBackend getInstance(TrustManager trustManager) {
		return new TrustManagerBackend(trustManager);
	}

	public static TrustManagerBackend[] getArrayOfInstances(TrustManager[] trustManagers) {
		if (trustManagers != null) {
			int len = trustManagers.length;
			TrustManagerBackend[] ret = new TrustManagerBackend[len];

			for (int i = 0; i < len; i++) {
				ret[i] = new TrustManagerBackend(trustManagers[i]);
			}

			return ret;
		}

		return null;
	}

	public static TrustManager[] getHostTrustManagers(TrustManagerBackend[] trustManagerBackends) {
		if (trustManagerBackends != null) {
			int len = trustManagerBackends.length;
			TrustManager[] ret = new TrustManager[len];

			for (int i = 0; i < len; i++) {
				// Reads the wrapped field directly, so every element of the input array must be
				// non-null.
				ret[i] = trustManagerBackends[i].trustManager;
			}

			return ret;
		}

		return null;
	}
}
