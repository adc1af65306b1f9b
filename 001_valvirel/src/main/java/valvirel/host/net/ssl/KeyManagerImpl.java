package valvirel.host.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Lets a guest accessor act as a host X509KeyManager, as TrustManagerImpl does for trust
 * managers. Issuers and certificates cross as byte arrays, the private key as a KeyStruct; the
 * socket stays on the host side.
 */
public class KeyManagerImpl implements X509KeyManager {

	public static abstract class KeyManagerAccessor {

		private KeyManagerImpl impl;

		public abstract String[] getClientAliases(String keyType, byte[][] issuers);

		public abstract String chooseClientAlias(String[] keyType, byte[][] issuers);

		public abstract String[] getServerAliases(String keyType, byte[][] issuers);

		public abstract String chooseServerAlias(String keyType, byte[][] issuers);

		public abstract byte[][] getCertificateChain(String alias);

		public abstract KeyStruct getPrivateKey(String alias);

		/**
		 * Created on first use and kept afterwards, so each accessor maps to one host key manager.
		 */
		KeyManagerImpl getBackend() {
			KeyManagerImpl ret = impl;

			if (ret == null) {
				ret = new KeyManagerImpl(this);
				impl = ret;
			}

			return ret;
		}
	}

	private final KeyManagerAccessor accessor;

	KeyManagerImpl(KeyManagerAccessor accessor) {
		this.accessor = accessor;
	}

	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return accessor.getClientAliases(keyType, HostSerialUtils.toBytes(issuers));
	}

	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return accessor.chooseClientAlias(keyType, HostSerialUtils.toBytes(issuers));
	}

	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return accessor.getServerAliases(keyType, HostSerialUtils.toBytes(issuers));
	}

	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return accessor.chooseServerAlias(keyType, HostSerialUtils.toBytes(issuers));
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return HostSerialUtils.toX509Certificates(accessor.getCertificateChain(alias));
	}

	public PrivateKey getPrivateKey(String alias) {
		KeyStruct key = accessor.getPrivateKey(alias);
		return key == null ? null : HostSerialUtils.toPrivateKey(key);
	}
}
