/*
 * Adapts a guest TrustManager to the host's TrustManagerAccessor, which works on certificate
 * chains as byte arrays. Host calls arrive with byte[][] chains, which GuestSerialUtils converts
 * to X509Certificate objects before they reach the guest manager. Accepted issuers are serialized
 * back to bytes the same way. Only X509TrustManager instances can perform the checks.
 */
package valvirel.handle.net.ssl;

import java.security.cert.CertificateException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import valvirel.host.net.ssl.TrustManagerImpl;

public class TrustManagerHooks {
    public static class TrustManagerAccessorImpl extends TrustManagerImpl.TrustManagerAccessor {
        private final TrustManager manager;

        TrustManagerAccessorImpl(TrustManager manager) {
            this.manager = manager;
        }

        public void checkClientTrusted(byte[][] chain, String authType)
                throws CertificateException {
            // A manager that is not an X509TrustManager rejects every chain with a
            // CertificateException instead of accepting it.
            if (this.manager instanceof X509TrustManager) {
                ((X509TrustManager)this.manager)
                        .checkClientTrusted(GuestSerialUtils
                                .toX509Certificates(chain), authType);
            } else {
                throw new CertificateException("Trust manager cannot check X509 client chains");
            }
        }

        public void checkServerTrusted(byte[][] chain, String authType)
                throws CertificateException {
            if (this.manager instanceof X509TrustManager) {
                ((X509TrustManager) this.manager)
                        .checkServerTrusted(GuestSerialUtils.
                                toX509Certificates(chain), authType);
            } else {
                throw new CertificateException("Trust manager cannot check X509 server chains");
            }
        }

        public byte[][] getAcceptedIssuers() {
            // A manager that is not an X509TrustManager reports its issuers as null rather than as
            // an empty array.
            if (this.manager instanceof X509TrustManager) {
                return GuestSerialUtils.toBytes(((X509TrustManager) this.manager)
                        .getAcceptedIssuers());
            } else {
                return null;
            }
        }
    }

    public static TrustManagerImpl.TrustManagerAccessor getAccessor(TrustManager trustManager) {
        // Null maps to null; otherwise each call builds a fresh accessor, with no caching.
        if (trustManager == null) {
            return null;
        }
        return new TrustManagerAccessorImpl(trustManager);
    }
}
