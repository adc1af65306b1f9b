/*
 * Wraps a CertSelector as a CertSelectorImpl.CertSelectorAccessor so that callers holding
 * certificate bytes can test them: match decodes the bytes with GuestSerialUtils.toCertificate and
 * asks the wrapped selector. getAccessor turns a null selector into a null accessor.
 */
package valvirel.handle.net.ssl;

import java.security.cert.CertSelector;

import valvirel.host.net.ssl.CertSelectorImpl;

public class CertSelectorHooks {
    public static class CertSelectorAccessorImpl extends CertSelectorImpl.CertSelectorAccessor {
        private final CertSelector subject;
        
        CertSelectorAccessorImpl(CertSelector subject) {
            this.subject = subject;
        }
        
        @Override
        public Object clone() {
            // Wraps a clone of the selector rather than the selector itself.
            CertSelector clone = (CertSelector) subject.clone();
            return new CertSelectorAccessorImpl(clone);
        }
        
        public boolean match(byte[] cert) {
            return subject.match(GuestSerialUtils.toCertificate(cert));
        }
    }
    
    public static CertSelectorImpl.CertSelectorAccessor getAccessor(CertSelector subject) {
        if (subject == null) {
            return null;
        }
        return new CertSelectorAccessorImpl(subject);
    }
}
