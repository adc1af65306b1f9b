package valvirel.handle.net.ssl;

import java.security.Principal;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

import valvirel.host.net.ssl.KeyManagerImpl;
import valvirel.host.net.ssl.KeyStruct;

/**
 * Adapts guest KeyManagers for the host, as TrustManagerHooks does for trust managers. Issuers
 * and certificates pass as encoded byte arrays, the private key as a KeyStruct.
 */
public class KeyManagerHooks {
    public static class KeyManagerAccessorImpl extends KeyManagerImpl.KeyManagerAccessor {
        private final KeyManager manager;

        KeyManagerAccessorImpl(KeyManager manager) {
            this.manager = manager;
        }

        private static Principal[] toPrincipals(byte[][] issuers) {
            if (issuers == null) {
                return null;
            }
            Principal[] principals = new Principal[issuers.length];
            for (int i = 0; i < issuers.length; i++) {
                principals[i] = GuestSerialUtils.toPrincipal(issuers[i]);
            }
            return principals;
        }

        // Managers that are not X509KeyManagers have no aliases, chains or keys: null throughout.

        public String[] getClientAliases(String keyType, byte[][] issuers) {
            if (this.manager instanceof X509KeyManager) {
                return ((X509KeyManager) this.manager).getClientAliases(keyType, toPrincipals(issuers));
            }
            return null;
        }

        public String chooseClientAlias(String[] keyType, byte[][] issuers) {
            if (this.manager instanceof X509KeyManager) {
                return ((X509KeyManager) this.manager).chooseClientAlias(keyType, toPrincipals(issuers), null);
            }
            return null;
        }

        public String[] getServerAliases(String keyType, byte[][] issuers) {
            if (this.manager instanceof X509KeyManager) {
                return ((X509KeyManager) this.manager).getServerAliases(keyType, toPrincipals(issuers));
            }
            return null;
        }

        public String chooseServerAlias(String keyType, byte[][] issuers) {
            if (this.manager instanceof X509KeyManager) {
                return ((X509KeyManager) this.manager).chooseServerAlias(keyType, toPrincipals(issuers), null);
            }
            return null;
        }

        public byte[][] getCertificateChain(String alias) {
            if (this.manager instanceof X509KeyManager) {
                return GuestSerialUtils.toBytes(((X509KeyManager) this.manager).getCertificateChain(alias));
            }
            return null;
        }

        public KeyStruct getPrivateKey(String alias) {
            if (this.manager instanceof X509KeyManager) {
                return GuestSerialUtils.toBytes(((X509KeyManager) this.manager).getPrivateKey(alias));
            }
            return null;
        }
    }

    public static KeyManagerImpl.KeyManagerAccessor getAccessor(KeyManager keyManager) {
        // A null manager gives a null accessor. Each call otherwise makes a new accessor.
        if (keyManager == null) {
            return null;
        }
        return new KeyManagerAccessorImpl(keyManager);
    }
}
