package valvirel.host.net.ssl;

import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Adapts a Guest PKIXCertPathChecker, seen through its accessor, to a Host PKIXCertPathChecker
 * that checks certificates in serialized form.
 */
public class PKIXCertPathCheckerImpl extends PKIXCertPathChecker {
    /**
     * Carries the Guest's CertPathValidatorException across; the Host checker rethrows its cause
     * when it is a CertPathValidatorException.
     */
    public static class WrapperException extends Exception {
        private static final long serialVersionUID = 1L;

        public WrapperException(Throwable cause) {
            super(cause);
        }
    }

    public static abstract class PKIXCertPathCheckerAccessor {
        @Override
        public abstract Object clone();

        public abstract void init(boolean forward) throws WrapperException;

        public abstract boolean isForwardCheckingSupported();

        /** Null when the Guest checker supports no set. */
        public abstract String[] getSupportedExtensions();

        /** Sets the entries of the OIDs the Guest checker resolved to null. */
        public abstract void check(byte[] cert, String[] unresolvedCriticalExtensionOids) throws WrapperException;
    }

    private final PKIXCertPathCheckerAccessor accessor;

    PKIXCertPathCheckerImpl(PKIXCertPathCheckerAccessor accessor) {
        this.accessor = accessor;
    }

    private static CertPathValidatorException unwrap(WrapperException e) {
        if (e.getCause() instanceof CertPathValidatorException) {
            return (CertPathValidatorException) e.getCause();
        }
        return new CertPathValidatorException(e.getCause());
    }

    @Override
    public Object clone() {
        return new PKIXCertPathCheckerImpl((PKIXCertPathCheckerAccessor) accessor.clone());
    }

    @Override
    public void init(boolean forward) throws CertPathValidatorException {
        try {
            accessor.init(forward);
        } catch (WrapperException e) {
            throw unwrap(e);
        }
    }

    @Override
    public boolean isForwardCheckingSupported() {
        return accessor.isForwardCheckingSupported();
    }

    @Override
    public Set<String> getSupportedExtensions() {
        String[] extensions = accessor.getSupportedExtensions();
        return (extensions == null) ? null : new HashSet<String>(Arrays.asList(extensions));
    }

    /**
     * The OIDs the Guest checker resolved are removed from the given collection as well.
     */
    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        String[] oids = (unresolvedCritExts == null) ? null
                : unresolvedCritExts.toArray(new String[unresolvedCritExts.size()]);
        String[] given = (oids == null) ? null : oids.clone();
        try {
            accessor.check(HostSerialUtils.toBytes(cert), oids);
        } catch (WrapperException e) {
            throw unwrap(e);
        }
        if (oids != null) {
            for (int i = 0; i < oids.length; i++) {
                if (oids[i] == null) {
                    unresolvedCritExts.remove(given[i]);
                }
            }
        }
    }
}
