package valvirel.handle.net.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.ssl.SSLKeyStoreBackend;

/**
 * Exit hooks that attach a host SSLKeyStoreBackend to each KeyStore through its tag and replay
 * the Guest's changes on it.
 */
public class SSLKeyStoreHooks {
    static {
        if (!TLSUpgradeBackend.isTLSUpgrade() || !BootInfo.getJRE().isJava6Minus()) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("TLSUpgrade must be enabled");
            throw new UnsupportedOperationException("TLSUpgrade must be enabled");
        }
    }

    /**
     * Null store gives null; an untagged store throws.
     */
    static SSLKeyStoreBackend getBackend(KeyStore subject) {
        if (subject == null) {
            return null;
        }
        return (SSLKeyStoreBackend) getTag(subject).reference;
    }

    private static Tag getTag(KeyStore subject) {
        Tag tag = TagAccessor.getTag(subject);
        if (tag == null) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("missing tag");
            throw new UnsupportedOperationException("missing tag");
        }
        return tag;
    }

    @ExitHookFor(method="java/security/KeyStore.getInstance(Ljava/lang/String;)Ljava/security/KeyStore;")
    public static KeyStore getInstance(Tag accessTag, Class staticClass, String type, KeyStore returned) throws KeyStoreException {
        if (returned != null) {
            getTag(returned).reference = SSLKeyStoreBackend.getInstanceBackend(type);
        }
        return returned;
    }

    @ExitHookFor(method="java/security/KeyStore.getInstance(Ljava/lang/String;Ljava/lang/String;)Ljava/security/KeyStore;")
    public static KeyStore getInstance(Tag accessTag, Class staticClass, String type, String provider, KeyStore returned) throws KeyStoreException, NoSuchProviderException {
        if (returned != null) {
            getTag(returned).reference = SSLKeyStoreBackend.getInstance(type, provider);
        }
        return returned;
    }

    @ExitHookFor(method="java/security/KeyStore.getInstance(Ljava/lang/String;Ljava/security/Provider;)Ljava/security/KeyStore;")
    public static KeyStore getInstance(Tag accessTag, Class staticClass, String type, Provider provider, KeyStore returned) throws KeyStoreException, NoSuchProviderException {
        if (returned != null) {
            getTag(returned).reference = SSLKeyStoreBackend.getInstance(type, (provider != null) ? provider.getName() : null);
        }
        return returned;
    }

    /**
     * The Guest has read the stream already, so the backend starts empty and gets a copy of
     * every entry the Guest store now holds; key entries are recovered with the load password.
     */
    @ExitHookFor(method="java/security/KeyStore.load(Ljava/io/InputStream;[C)V")
    public static void load(Tag tag, KeyStore self, InputStream stream, char[] password)
        throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
        SSLKeyStoreBackend backend = (SSLKeyStoreBackend) tag.reference;
        if (backend == null) {
            return;
        }
        backend.load(null, password);
        for (Enumeration<String> aliases = self.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            if (self.isCertificateEntry(alias)) {
                backend.setCertificateEntry(alias, GuestSerialUtils.toBytes(self.getCertificate(alias)));
            } else if (self.isKeyEntry(alias)) {
                try {
                    Key key = self.getKey(alias, password);
                    backend.setKeyEntry(alias, GuestSerialUtils.toBytes(key), password,
                            GuestSerialUtils.toBytes(self.getCertificateChain(alias)));
                } catch (UnrecoverableKeyException e) {
                    BuiltInSelfTest.CRYPTO.failIfEnabled(e);
                }
            }
        }
    }

    @ExitHookFor(method="java/security/KeyStore.setCertificateEntry(Ljava/lang/String;Ljava/security/cert/Certificate;)V")
    public static void setCertificateEntry(Tag tag, KeyStore self, String alias, Certificate cert) throws KeyStoreException {
        SSLKeyStoreBackend backend = (SSLKeyStoreBackend) tag.reference;
        if (backend != null) {
            backend.setCertificateEntry(alias, GuestSerialUtils.toBytes(cert));
        }
    }

    @ExitHookFor(method="java/security/KeyStore.setKeyEntry(Ljava/lang/String;[B[Ljava/security/cert/Certificate;)V")
    public static void setKeyEntry(Tag tag, KeyStore self, String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        SSLKeyStoreBackend backend = (SSLKeyStoreBackend) tag.reference;
        if (backend != null) {
            backend.setKeyEntry(alias, key, GuestSerialUtils.toBytes(chain));
        }
    }

    @ExitHookFor(method="java/security/KeyStore.setKeyEntry(Ljava/lang/String;Ljava/security/Key;[C[Ljava/security/cert/Certificate;)V")
    public static void setKeyEntry(Tag tag, KeyStore self, String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        SSLKeyStoreBackend backend = (SSLKeyStoreBackend) tag.reference;
        if (backend != null) {
            backend.setKeyEntry(alias, GuestSerialUtils.toBytes(key), password, GuestSerialUtils.toBytes(chain));
        }
    }
}
