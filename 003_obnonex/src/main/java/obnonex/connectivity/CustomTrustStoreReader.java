package obnonex.connectivity;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import obnonex.safezone.Logger;

/**
 * Trust is checked against the configured store first, then the JVM default authorities.
 */
public class CustomTrustStoreReader {
    private final static Logger logger = Logger.getInstance();

    private final X509TrustManager customObnonexX509TrustManager;

    public CustomTrustStoreReader(String trustStorePath, String trustStorePassword) throws KeyStoreException {
        File ks = new File(trustStorePath);
        // A missing, non-regular or unreadable path fails here, before any keystore parsing.
        if (!ks.exists() || !ks.isFile() || !ks.canRead()) {
            throw new KeyStoreException("invalid trustStore file: " + trustStorePath);
        }
        // Empty passwords are rejected as well as null ones.
        if (trustStorePassword == null || trustStorePassword.length() == 0) {
            throw new KeyStoreException("invalid trustStorePassword: " + trustStorePassword);
        }
        customObnonexX509TrustManager = prepareObnonexTrustManagerFromCustomTrustStore(trustStorePath, trustStorePassword);
    }

    /**
     * Load default jvm trusted authorities and the trusted authorities in the passed
     * trustStorePath and compose a X509TrustManager from them; the resulting trustmanager checks server trust
     * based on the trust established by the passed trustStorePath first; if the server certificate is not trusted
     * by it, its trust will be checked against the default authorities
     * @param trustStorePath is the path in which a file which can be used to initialize a KeyStore is present
     * @param trustStorePassword is the password required to initialize the KeyStore
     * @return a X509TrustManager that merged the trust established by the trustStorePath and the jvm default
     * @throws KeyStoreException in case anything that goes wrong while initializing the X509TrustManager from the
     * passed configuration.
     */
    private static X509TrustManager prepareObnonexTrustManagerFromCustomTrustStore(String trustStorePath, String trustStorePassword) throws KeyStoreException {
        try {
            final TrustManagerFactory defaultFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the JVM's default trust material.
            defaultFactory.init((KeyStore)null);
            final X509TrustManager defaultTm = extractX509TrustManager(defaultFactory);

            final FileInputStream obnonexTrustStoreInputStream = new FileInputStream(trustStorePath);
            // Uses the JVM's default keystore type, so the file must be in that format.
            final KeyStore obnonexTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                obnonexTrustStore.load(obnonexTrustStoreInputStream, trustStorePassword.toCharArray());
            } finally {
                obnonexTrustStoreInputStream.close();
            }

            final TrustManagerFactory obnonexFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            obnonexFactory.init(obnonexTrustStore);
            final X509TrustManager obnonexTm = extractX509TrustManager(obnonexFactory);

            return new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    // Only the default issuers are advertised, although certificates trusted by
                    // the custom store are also accepted.
                    return defaultTm.getAcceptedIssuers();
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    try {
                        logger.debug("Custom X509TrustManager is checking server trust based on obnonex trust store.");
                        obnonexTm.checkServerTrusted(certs, authType);
                    } catch (CertificateException normalTrustEx) {
                        defaultTm.checkServerTrusted(certs, authType);
                    }
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    // we use the default trust for client verification
                    defaultTm.checkClientTrusted(certs, authType);
                }
            };
        } catch (Exception trustStoreProblem) {
            // Every failure, including a wrong password or an unreadable file, becomes a
            // KeyStoreException. Only the message is kept, not the cause.
            throw new KeyStoreException("Error while configuring Obnonex trustStore: " + trustStoreProblem.getMessage());
        }
    }

    public SSLSocketFactory createSslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext ctx = SSLContext.getInstance("SSL");
        // Server trust comes only from the merged trust manager built in the constructor.
        ctx.init(null, new TrustManager[] {customObnonexX509TrustManager}, new SecureRandom());
        return ctx.getSocketFactory();
    }

    private static X509TrustManager extractX509TrustManager(TrustManagerFactory tmf) throws KeyStoreException {
        TrustManager[] tms = tmf.getTrustManagers();
        // The first X509 manager wins; if the factory has none, a KeyStoreException is thrown.
        for (TrustManager tm: tms) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("X509TrustManager not found in TrustManagerFactory");
    }
}
