/*
 * Wraps a host TrustManagerFactory obtained by algorithm name, optionally from a named provider,
 * and initialises it from a key store backend or from PKIX parameters. After either init,
 * getTrustManagerBackends returns the factory's trust managers wrapped as TrustManagerBackend
 * objects. The host factory refuses to hand them out before it has been initialised.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManagerFactory;

@Inaccessible
public class TrustManagerFactoryBackend {

	private final TrustManagerFactory trustManagerFactory;

	private TrustManagerFactoryBackend(TrustManagerFactory trustManagerFactory) { 
		this.trustManagerFactory = trustManagerFactory;
	}

	public static TrustManagerFactoryBackend getInstance(String algorithm) throws NoSuchAlgorithmException {
		return new TrustManagerFactoryBackend(TrustManagerFactory.getInstance(algorithm));
	}

	public static TrustManagerFactoryBackend getInstance(String algorithm, String provider)
	throws NoSuchAlgorithmException, NoSuchProviderException {
		return new TrustManagerFactoryBackend(TrustManagerFactory.getInstance(algorithm, provider));
	}

	public TrustManagerBackend[] getTrustManagerBackends() {
		return TrustManagerBackend.getArrayOfInstances(trustManagerFactory.getTrustManagers());
	}

	public void init(SSLKeyStoreBackend backend)
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		// A null backend leaves the key store null, which the host factory takes as a request for
		// its default trust material.
		KeyStore ks = null;

		if (backend != null) {
			ks = backend.getKeyStore();
		}

		trustManagerFactory.init(ks);
	}

	public void initCertPathTrustManagerParameters(PKIXParametersBackend backend)
		throws InvalidAlgorithmParameterException {
		CertPathTrustManagerParameters params = null;

		if (backend != null) {
			// Wraps the host PKIX parameters so that the factory builds certificate-path based
			// trust managers from them. A null backend passes a null spec on to the factory.
			params = new CertPathTrustManagerParameters(backend.parameters);
		}

		trustManagerFactory.init(params);
	}
}
