/*
 * Gatekeeper for TLS upgrade support. Loading this class fails unless the TLS upgrade backend is
 * active and the JRE is Java 6 or older; otherwise it initializes the hook and handle classes of
 * this package for guest use, in a fixed order.
 */
package valvirel.handle.net.ssl;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.lang.ClassBackend;

public final class TLSUpgradeHooks {
    static {
        // Throwing from the static initializer makes the class load fail, so none of the class
        // initializations below run.
        if (!TLSUpgradeBackend.isTLSUpgrade() ||
                !BootInfo.getJRE().isJava6Minus()) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("TLSUpgrade must be enabled");
            throw new UnsupportedOperationException("TLSUpgrade must be enabled");
        }
        ClassBackend.initializeClassForGuest(SSLContextHooksJava4Plus.class);
        ClassBackend.initializeClassForGuest(SSLKeyStoreHooks.class);
        ClassBackend.initializeClassForGuest(PKIXParametersHooks.class);
        ClassBackend.initializeClassForGuest(CertStoreHooks.class);
        ClassBackend.initializeClassForGuest(TrustAnchorHooks.class);
        ClassBackend.initializeClassForGuest(SSLServerSocketHandle.class);
        ClassBackend.initializeClassForGuest(SSLSessionContextHandle.class);
        ClassBackend.initializeClassForGuest(SSLSocketHandle.class);
        ClassBackend.initializeClassForGuest(SSLSessionHandle.class);
        ClassBackend.initializeClassForGuest(DefaultSSLContextImplHandle.class);
    }
}
