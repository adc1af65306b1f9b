package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;

import valvirel.core.cache.Pair;

/**
 * Wraps a host SSLContext for a guest SSLContext (SSLContextHooksJava4Plus). Key and trust
 * managers arrive as guest accessors and are handed to the host context as host managers.
 */
@Inaccessible
public class SSLContextBackend {

	private final SSLContext context;

	/**
	 * The guest session context last handed out for each side, keyed by the backend below;
	 * maintained by SSLContextHooksJava4Plus.
	 */
	public Pair lastGuestClientSession;

	public Pair lastGuestServerSession;

	/**
	 * The backend last made for each side, keyed by its host session context, so the guest's
	 * cache above keeps matching while the host context is unchanged.
	 */
	private Pair<SSLSessionContextBackend> lastClientSessionContext;

	private Pair<SSLSessionContextBackend> lastServerSessionContext;

	private SSLContextBackend(SSLContext context) {
		this.context = context;
	}

	public static SSLContextBackend getDefault() throws NoSuchAlgorithmException {
		return new SSLContextBackend(SSLContext.getDefault());
	}

	public static SSLContextBackend getInstance(String protocol) throws NoSuchAlgorithmException {
		return new SSLContextBackend(SSLContext.getInstance(protocol));
	}

	public static SSLContextBackend getInstance(String protocol, String provider)
	throws NoSuchAlgorithmException, NoSuchProviderException {
		return new SSLContextBackend(SSLContext.getInstance(protocol, provider));
	}

	/**
	 * Null arrays stay null, and null elements stay null. With defaultRandom the host context
	 * picks its own SecureRandom; the guest's instance itself never crosses over.
	 */
	public void init(KeyManagerImpl.KeyManagerAccessor[] keyManagers,
			TrustManagerImpl.TrustManagerAccessor[] trustManagers, boolean defaultRandom)
	throws KeyManagementException {
		KeyManager[] km = null;
		if (keyManagers != null) {
			km = new KeyManager[keyManagers.length];
			for (int i = 0; i < km.length; i++)
				km[i] = keyManagers[i] == null ? null : keyManagers[i].getBackend();
		}
		TrustManager[] tm = null;
		if (trustManagers != null) {
			tm = new TrustManager[trustManagers.length];
			for (int i = 0; i < tm.length; i++)
				tm[i] = trustManagers[i] == null ? null : trustManagers[i].getBackend();
		}
		context.init(km, tm, defaultRandom ? null : new SecureRandom());
	}

	public String getProtocol() {
		return context.getProtocol();
	}

	public SSLSocketFactoryBackend getSocketFactory() {
		return new SSLSocketFactoryBackend(context.getSocketFactory());
	}

	public SSLServerSocketFactoryBackend getServerSocketFactory() {
		return new SSLServerSocketFactoryBackend(context.getServerSocketFactory());
	}

	/** Null when the host context has none. */
	public synchronized SSLSessionContextBackend getClientSessionContext() {
		lastClientSessionContext = wrap(context.getClientSessionContext(), lastClientSessionContext);
		return lastClientSessionContext == null ? null : lastClientSessionContext.valueRef;
	}

	public synchronized SSLSessionContextBackend getServerSessionContext() {
		lastServerSessionContext = wrap(context.getServerSessionContext(), lastServerSessionContext);
		return lastServerSessionContext == null ? null : lastServerSessionContext.valueRef;
	}

	private static Pair<SSLSessionContextBackend> wrap(SSLSessionContext host, Pair<SSLSessionContextBackend> last) {
		if (host == null)
			return null;
		if (last != null && last.keyRef == host)
			return last;
		return new Pair<SSLSessionContextBackend>(host, new SSLSessionContextBackend(host));
	}

	/** The name of the host context's provider, or null. */
	public String getProvider() {
		Provider provider = context.getProvider();
		return provider == null ? null : provider.getName();
	}
}
