/*
 * Adapts a subclass-supplied matcher of serialized certificates to the CertSelector interface.
 * Each Certificate is serialized with Java object serialization through HostSerialUtils and passed
 * to the accessor as bytes. The accessor lazily creates one backend that wraps itself. Cloning the
 * selector clones the accessor and wraps the copy in a new selector.
 */
package valvirel.host.net.ssl;

import java.security.cert.CertSelector;
import java.security.cert.Certificate;

public class CertSelectorImpl implements CertSelector {
    public static abstract class CertSelectorAccessor {
        @Override
        public abstract Object clone();
        
        /**
         * Matches a serialized certificate.
         */
        public abstract boolean match(byte[] cert);
        
        private CertSelectorImpl impl;
        
        /**
         * The first call creates the selector tied to this accessor, and every later call returns
         * that same object. The lazy creation is not synchronized.
         */
        final CertSelectorImpl getBackend() {
            if (impl == null) {
                impl = new CertSelectorImpl(this);
            }
            return impl;
        }
    }
    
    private final CertSelectorAccessor accessor;

    CertSelectorImpl(CertSelectorAccessor accessor) {
        this.accessor = accessor;
    }

    @Override
    public Object clone() {
        CertSelectorAccessor clone = (CertSelectorAccessor) accessor.clone();
        return new CertSelectorImpl(clone);
    }

    @Override
    public boolean match(Certificate cert) {
        // A null certificate reaches the accessor as null bytes, because writeObject maps null to
        // null.
        return accessor.match(HostSerialUtils.toBytes(cert));
    }
}
