/*
 * Links guest java.security.cert.TrustAnchor objects to host-side TrustAnchorBackend objects.
 * After a TrustAnchor constructor finishes, an exit hook serializes the constructor arguments,
 * builds a backend and stores it in the tag attached to that anchor. getBackend and getBackends
 * later read the backend back out of the tag. Loading the class is refused unless TLS upgrade is
 * active on Java 6 or older.
 */
package valvirel.handle.net.ssl;

import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.ssl.HostSerialUtils;
import valvirel.host.net.ssl.TrustAnchorBackend;

public class TrustAnchorHooks {
    static {
        if (!TLSUpgradeBackend.isTLSUpgrade() ||
                !BootInfo.getJRE().isJava6Minus()) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("TLSUpgrade must be enabled");
            throw new UnsupportedOperationException("TLSUpgrade must be enabled");
        }
    }

    /**
     * Converts the set in its iterator order. The array length is fixed from size() first, so an
     * empty set yields an empty array and a null set yields null.
     */
    public static TrustAnchorBackend[] getBackends(Set<TrustAnchor> anchors) {
        if (anchors == null) {
            return null;
        }
        TrustAnchorBackend[] out = new TrustAnchorBackend[anchors.size()];
        Iterator<TrustAnchor> it = anchors.iterator();
        for (int i = 0; i < out.length; i++) {
            out[i] = TrustAnchorHooks.getBackend(it.next());
        }
        return out;
    }

    public static TrustAnchorBackend getBackend(TrustAnchor anchor) {
        if (anchor == null) {
            return null;
        }
        // A missing tag raises UnsupportedOperationException whether or not self-test is enabled.
        Tag tag = TagAccessor.getTag(anchor);
        if (tag == null) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("missing tag");
            throw new UnsupportedOperationException("missing tag");
        }
        return (TrustAnchorBackend) tag.reference;
    }

    /**
     * Runs after the constructor that takes a CA name string. The public key is serialized to
     * bytes, and the name constraints are passed unchanged.
     */
    @ExitHookFor(method = "java/security/cert/TrustAnchor.<init>(Ljava/lang/String;Ljava/security/PublicKey;[B)V")
    public static void init(Tag tag, TrustAnchor self, String caName, PublicKey pubKey, byte[] nameConstraints) {
        tag.reference = TrustAnchorBackend.init(caName, GuestSerialUtils.toBytes(pubKey), nameConstraints);
    }

    /**
     * X500Principal variant, in which the principal is serialized to bytes as well as the key.
     */
    @ExitHookFor(method = "java/security/cert/TrustAnchor.<init>(Ljavax/security/auth/x500/X500Principal;Ljava/security/PublicKey;[B)V")
    public static void init(Tag tag, TrustAnchor self, X500Principal trustedCA, PublicKey pubKey, byte[] nameConstraints) {
        tag.reference = TrustAnchorBackend.init(GuestSerialUtils.toBytes(trustedCA), GuestSerialUtils.toBytes(pubKey), nameConstraints);
    }

    @ExitHookFor(method = "java/security/cert/TrustAnchor.<init>(Ljava/security/cert/X509Certificate;[B)V")
    public static void init(Tag tag, TrustAnchor self, X509Certificate cert, byte[] nameConstraints) {
        // Fake test certificates get no backend, so tag.reference keeps whatever it held before.
        if (!HostSerialUtils.isFakeTestObject(cert)) {
            tag.reference = TrustAnchorBackend.init(GuestSerialUtils.toBytes(cert), nameConstraints);
        }
    }

}
