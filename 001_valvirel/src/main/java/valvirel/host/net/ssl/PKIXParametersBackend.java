package valvirel.host.net.ssl;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.cert.CertStore;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Host copy of a Guest PKIXParameters (or PKIXBuilderParameters): the Guest's setters are
 * replayed on it, and {@link TrustManagerFactoryBackend} passes {@link #parameters} on.
 */
public class PKIXParametersBackend {
    public final PKIXParameters parameters;

    private PKIXParametersBackend(PKIXParameters parameters) {
        this.parameters = parameters;
    }

    private static Set<TrustAnchor> toAnchors(TrustAnchorBackend[] backends) {
        if (backends == null) {
            return null;
        }
        Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
        for (TrustAnchorBackend backend : backends) {
            anchors.add(backend.anchor);
        }
        return anchors;
    }

    private static CertSelectorImpl toSelector(CertSelectorImpl.CertSelectorAccessor accessor) {
        return (accessor == null) ? null : accessor.getBackend();
    }

    public static PKIXParametersBackend init(SSLKeyStoreBackend keyStore)
        throws KeyStoreException, InvalidAlgorithmParameterException {
        return new PKIXParametersBackend(new PKIXParameters(keyStore.keyStore));
    }

    public static PKIXParametersBackend init(TrustAnchorBackend[] trustAnchors)
        throws InvalidAlgorithmParameterException {
        return new PKIXParametersBackend(new PKIXParameters(toAnchors(trustAnchors)));
    }

    public static PKIXParametersBackend initBuilder(SSLKeyStoreBackend keyStore,
        CertSelectorImpl.CertSelectorAccessor selector)
        throws KeyStoreException, InvalidAlgorithmParameterException {
        return new PKIXParametersBackend(new PKIXBuilderParameters(keyStore.keyStore, toSelector(selector)));
    }

    public static PKIXParametersBackend initBuilder(TrustAnchorBackend[] trustAnchors,
        CertSelectorImpl.CertSelectorAccessor selector)
        throws InvalidAlgorithmParameterException {
        return new PKIXParametersBackend(new PKIXBuilderParameters(toAnchors(trustAnchors), toSelector(selector)));
    }

    public void addCertPathChecker(PKIXCertPathCheckerImpl.PKIXCertPathCheckerAccessor accessor) {
        parameters.addCertPathChecker(new PKIXCertPathCheckerImpl(accessor));
    }

    public void addCertStore(CertStoreBackend store) {
        parameters.addCertStore((store == null) ? null : store.getStore());
    }

    public void setAnyPolicyInhibited(boolean val) {
        parameters.setAnyPolicyInhibited(val);
    }

    public void setCertPathCheckers(PKIXCertPathCheckerImpl.PKIXCertPathCheckerAccessor[] accessors) {
        List<PKIXCertPathChecker> checkers = null;
        if (accessors != null) {
            checkers = new ArrayList<PKIXCertPathChecker>();
            for (PKIXCertPathCheckerImpl.PKIXCertPathCheckerAccessor accessor : accessors) {
                checkers.add(new PKIXCertPathCheckerImpl(accessor));
            }
        }
        parameters.setCertPathCheckers(checkers);
    }

    public void setCertStores(CertStoreBackend[] stores) {
        List<CertStore> list = null;
        if (stores != null) {
            list = new ArrayList<CertStore>();
            for (CertStoreBackend store : stores) {
                list.add((store == null) ? null : store.getStore());
            }
        }
        parameters.setCertStores(list);
    }

    /** -1 stands for a null date (see the Guest hook). */
    public void setDate(long time) {
        parameters.setDate((time == -1) ? null : new Date(time));
    }

    public void setExplicitPolicyRequired(boolean isRequired) {
        parameters.setExplicitPolicyRequired(isRequired);
    }

    public void setInitialPolicies(String[] oids) {
        parameters.setInitialPolicies((oids == null) ? null : new HashSet<String>(Arrays.asList(oids)));
    }

    public void setPolicyMappingInhibited(boolean isInhibited) {
        parameters.setPolicyMappingInhibited(isInhibited);
    }

    public void setPolicyQualifiersRejected(boolean isRejected) {
        parameters.setPolicyQualifiersRejected(isRejected);
    }

    public void setRevocationEnabled(boolean isEnabled) {
        parameters.setRevocationEnabled(isEnabled);
    }

    public void setSigProvider(String providerName) {
        parameters.setSigProvider(providerName);
    }

    public void setTargetCertConstraints(CertSelectorImpl.CertSelectorAccessor selector) {
        parameters.setTargetCertConstraints(toSelector(selector));
    }

    public void setTrustAnchors(TrustAnchorBackend[] trustAnchors) throws InvalidAlgorithmParameterException {
        parameters.setTrustAnchors(toAnchors(trustAnchors));
    }

    /** Only builder parameters have a path length; others ignore it. */
    public void setMaxPathLength(int n) {
        if (parameters instanceof PKIXBuilderParameters) {
            ((PKIXBuilderParameters) parameters).setMaxPathLength(n);
        }
    }
}
