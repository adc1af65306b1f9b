/*
 * Wraps a host KeyStore, created by type alone or by type and provider, and fills it from
 * serialized data. Certificates and chains arrive as byte arrays, and HostSerialUtils turns them
 * into host objects before they are stored. load must run first, because the host KeyStore rejects
 * entry changes on an uninitialized store with KeyStoreException; loading with a null stream
 * creates an empty store.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

@Inaccessible
public class SSLKeyStoreBackend {
    public final KeyStore keyStore;

    private SSLKeyStoreBackend(KeyStore keyStore) {
        this.keyStore  =  keyStore;
    }

    KeyStore getKeyStore()  {
        return keyStore;
    }

    public static SSLKeyStoreBackend getInstanceBackend(final String type) throws KeyStoreException {
            return new SSLKeyStoreBackend(KeyStore.getInstance(type));
    }

    public static SSLKeyStoreBackend getInstance(final String type, final String provider) throws KeyStoreException, NoSuchProviderException {
        return new SSLKeyStoreBackend(KeyStore.getInstance(type, provider));
    }

    public void load(final InputStream instream, final char[] password) throws NoSuchAlgorithmException, CertificateException, IOException {
        keyStore.load(instream, password);
    }

    public void setCertificateEntry(String alias, byte[] cert) throws KeyStoreException {
        keyStore.setCertificateEntry(alias, HostSerialUtils.toCertificate(cert));
    }

    /**
     * Stores key bytes that are already in protected form together with the chain; this overload
     * takes no password.
     */
    public void setKeyEntry(String alias, byte[] key, byte[][] chain) throws KeyStoreException {
        keyStore.setKeyEntry(alias, key, HostSerialUtils.toCertificates(chain));
    }

    public void setKeyEntry(String alias,KeyStruct key, char[] password, byte[][] chain)throws KeyStoreException {
        keyStore.setKeyEntry(alias, HostSerialUtils.toKey(key), password, HostSerialUtils.toCertificates(chain));
    }
}
