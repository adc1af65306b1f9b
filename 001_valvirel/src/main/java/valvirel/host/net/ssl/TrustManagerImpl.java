/*
 * Lets a subclass of TrustManagerAccessor act as a host X509TrustManager. Certificate chains are
 * encoded to byte arrays before each check is delegated, and accepted issuers come back as encoded
 * bytes that are decoded into certificates. A check rejects a chain by throwing
 * CertificateException, which propagates unchanged to the host caller.
 */
package valvirel.host.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class TrustManagerImpl implements X509TrustManager {

	public static abstract class TrustManagerAccessor {

		private TrustManagerImpl impl;

		public abstract void checkClientTrusted(byte[][] chainEncoded, String auth) throws CertificateException;

		public abstract void checkServerTrusted(byte[][] chainEncoded, String auth) throws CertificateException;

		public abstract byte[][] getAcceptedIssuers();

		/**
		 * Creates the adapter on first call and caches it, so later calls on the same accessor
		 * return the same TrustManagerImpl.
		 */
		TrustManagerImpl getBackend() {
			TrustManagerImpl ret = impl;

			if (ret == null) {
				ret = new TrustManagerImpl(this);
				impl = ret;
			}

			return ret;
		}
	}

	private final TrustManagerAccessor accessor;

	TrustManagerImpl(TrustManagerAccessor accessor) {
		this.accessor = accessor;
	}

	public void checkClientTrusted(X509Certificate[] chain, String auth) throws CertificateException {
		accessor.checkClientTrusted(HostSerialUtils.toBytes(chain), auth);
	}

	public void checkServerTrusted(X509Certificate[] chain, String auth) throws CertificateException {
		accessor.checkServerTrusted(HostSerialUtils.toBytes(chain), auth);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return HostSerialUtils.toX509Certificates(accessor.getAcceptedIssuers());
	}
}
