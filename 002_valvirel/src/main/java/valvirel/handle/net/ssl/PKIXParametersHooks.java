/*
 * Mirrors the state of java.security.cert.PKIXParameters and PKIXBuilderParameters objects onto a
 * host-side PKIXParametersBackend. Each method is an exit hook on one constructor or setter. The
 * constructor hooks create the backend and store it in the object's Tag.reference. The setter
 * hooks fetch it with getBackend and forward the same value, after converting guest types such as
 * key stores, trust anchors, cert stores, selectors and checkers through the neighbouring hook
 * classes. A setter whose tag carries no backend changes nothing, and guest PKIXCertPathChecker
 * objects reach the backend wrapped in PKIXCertPathCheckerAccessorImpl.
 */
package valvirel.handle.net.ssl;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.ssl.HostSerialUtils;
import valvirel.host.net.ssl.PKIXCertPathCheckerImpl;
import valvirel.host.net.ssl.PKIXParametersBackend;

public class PKIXParametersHooks
{
    /**
     * Runs once at class load. Unless TLSUpgradeBackend.isTLSUpgrade() and
     * BootInfo.getJRE().isJava6Minus() both return true, it reports to the CRYPTO self-test and
     * throws. The JVM wraps that in ExceptionInInitializerError, so the class never initializes
     * and no hook in it can run.
     */
    static
    {
        if (!TLSUpgradeBackend.isTLSUpgrade() || !BootInfo.getJRE().isJava6Minus())
        {
            BuiltInSelfTest.CRYPTO.failIfEnabled("TLSUpgrade must be enabled");
            throw new UnsupportedOperationException("TLSUpgrade must be enabled");
        }
    };
    
    /**
     * Only a null tag is an error here. A null reference is returned as is, and every caller tests
     * for it and then skips the forward. The cast throws ClassCastException if the tag holds some
     * other kind of object.
     */
    private static PKIXParametersBackend getBackend(Tag tag)
    {
        if (tag == null)
        {
            BuiltInSelfTest.CRYPTO.failIfEnabled("missing tag");
            throw new UnsupportedOperationException("missing tag");
        }
        return (PKIXParametersBackend)tag.reference;
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.<init>(Ljava/security/KeyStore;)V")
    public static void init(Tag tag, PKIXParameters params, KeyStore keyStore)
    throws KeyStoreException,
           InvalidAlgorithmParameterException
    {
        // A PKIXBuilderParameters constructor runs a superclass constructor first, so this exit
        // hook fires for builders too. Returning early leaves backend creation to initBuilder,
        // which sets tag.reference once the subclass constructor is done.
        if (params instanceof PKIXBuilderParameters)
            return; // skip
        // The key store is converted to its host form by SSLKeyStoreHooks.getBackend before the
        // backend is built. KeyStoreException and InvalidAlgorithmParameterException from either
        // step propagate out of this hook.
        tag.reference = PKIXParametersBackend.init(SSLKeyStoreHooks.getBackend(keyStore));
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.<init>(Ljava/util/Set;)V")
    public static void init(Tag tag, PKIXParameters params, Set<TrustAnchor> trustAnchors)
    throws InvalidAlgorithmParameterException
    {
        if (params instanceof PKIXBuilderParameters)
            return; // skip
        // Each trust anchor is converted through TrustAnchorHooks.getBackends, and the new backend
        // replaces whatever tag.reference held.
        tag.reference = PKIXParametersBackend.init(TrustAnchorHooks.getBackends(trustAnchors));
    }

    /**
     * Lets the host-side PKIXCertPathCheckerImpl drive a guest PKIXCertPathChecker. Each call goes
     * straight to the wrapped checker, and any CertPathValidatorException is wrapped in
     * PKIXCertPathCheckerImpl.WrapperException so it can cross the accessor interface.
     */
    public static class PKIXCertPathCheckerAccessorImpl
    extends PKIXCertPathCheckerImpl.PKIXCertPathCheckerAccessor
    {
        /**
         * The guest checker that every call delegates to. It is set once in the constructor, and
         * clone gives the copy its own cloned checker.
         */
        private final PKIXCertPathChecker cert;

        PKIXCertPathCheckerAccessorImpl(PKIXCertPathChecker cert)
        {
            this.cert = cert;
        }

        public void init(boolean forward)
        throws PKIXCertPathCheckerImpl.WrapperException
        {
            try
            {
                cert.init(forward);
            }
            catch (CertPathValidatorException e)
            {
                throw new PKIXCertPathCheckerImpl.WrapperException(e);
            }
        }

        public boolean isForwardCheckingSupported()
        {
            return cert.isForwardCheckingSupported();
        }

        /**
         * Converts the checker's set to an array in the set's iteration order. A null set gives
         * null and an empty set gives a zero-length array, so the two cases stay distinct.
         */
        public String[] getSupportedExtensions()
        {
            Set<String> supportedExtensions = cert.getSupportedExtensions();
            if (supportedExtensions == null)
                return null;
            return supportedExtensions.toArray(new String[supportedExtensions.size()]);
        }

        public void check(byte[] cbSerialCertificate, String[] unresolvedCriticalExtensionOids)
        throws PKIXCertPathCheckerImpl.WrapperException
        {
            try
            {
                // A null input array hands the checker a null collection and skips the write-back,
                // because the loop condition tests oids before touching the array.
                Collection<String> oids = null;
                if (unresolvedCriticalExtensionOids != null)
                {
                    oids = new ArrayList<String>();
                    for (String oid: unresolvedCriticalExtensionOids)
                    {
                        oids.add(oid);
                    }
                }
                // The certificate arrives as serialized bytes and is rebuilt with
                // GuestSerialUtils.toCertificate before the guest checker sees it.
                cert.check(GuestSerialUtils.toCertificate(cbSerialCertificate), oids);
                // OIDs the guest checker removed come back as null entries.
                for (int i = 0; oids != null && i < unresolvedCriticalExtensionOids.length; i++)
                {
                    if (!oids.contains(unresolvedCriticalExtensionOids[i]))
                        unresolvedCriticalExtensionOids[i] = null;
                }
            }
            catch (CertPathValidatorException e)
            {
                throw new PKIXCertPathCheckerImpl.WrapperException(e);
            }
        }

        /**
         * Clones the wrapped checker as well, so the copy does not share a checker instance with
         * this accessor. PKIXCertPathChecker.clone is public and declares no checked exception, so
         * none arises here.
         */
        @Override
        public Object clone()
        {
            PKIXCertPathChecker clonedCert = (PKIXCertPathChecker)this.cert.clone();
            return new PKIXCertPathCheckerAccessorImpl(clonedCert);
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.addCertPathChecker(Ljava/security/cert/PKIXCertPathChecker;)V")
    public static void addCertPathChecker(Tag tag, PKIXParameters params, PKIXCertPathChecker checker)
    {
        // Each call builds a new wrapper, even for a checker that was added before.
        PKIXParametersBackend backend = getBackend(tag);
        if (backend != null)
        {
            PKIXCertPathCheckerImpl.PKIXCertPathCheckerAccessor wrapper = new PKIXCertPathCheckerAccessorImpl(checker);
            backend.addCertPathChecker(wrapper);
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.addCertStore(Ljava/security/cert/CertStore;)V")
    public static void addCertStore(Tag tag, PKIXParameters params, CertStore store)
    {
        // Stores flagged by HostSerialUtils.isFakeTestObject are dropped before the tag is
        // examined, so for them even a null tag raises no error.
        if (HostSerialUtils.isFakeTestObject(store))
            return;
        PKIXParametersBackend backend = getBackend(tag);
        if (backend != null)
        {
            // The store is converted to its host form through CertStoreHooks.getBackend.
            backend.addCertStore(CertStoreHooks.getBackend(store));
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setAnyPolicyInhibited(Z)V")
    public static void setAnyPolicyInhibited(Tag tag, PKIXParameters params, boolean val)
    {
        PKIXParametersBackend backend = getBackend(tag);
        if (backend != null)
            backend.setAnyPolicyInhibited(val);
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setCertPathCheckers(Ljava/util/List;)V")
    public static void setCertPathCheckers(Tag tag, PKIXParameters params, List<PKIXCertPathChecker> checkers)
    {
        // A null list passes null to the backend. Otherwise the array holds one wrapper per
        // element in list order; for example, a list of two checkers gives two wrappers, with the
        // first checker at index 0.
        PKIXCertPathCheckerImpl.PKIXCertPathCheckerAccessor[] accessors = null;
        if (checkers != null)
        {
            accessors = new PKIXCertPathCheckerImpl.PKIXCertPathCheckerAccessor[checkers.size()];
            Iterator<PKIXCertPathChecker> it = checkers.iterator();
            // The loop is bounded by the size read once beforehand, so it takes exactly that many
            // elements from the iterator.
            for (int i = 0; i < accessors.length; ++i)
            {
                PKIXCertPathChecker checker = it.next();
                PKIXCertPathCheckerImpl.PKIXCertPathCheckerAccessor wrapper = new PKIXCertPathCheckerAccessorImpl(checker);
                accessors[i] = wrapper;
            }
        }
        PKIXParametersBackend backend = getBackend(tag);
        if (backend != null)
            backend.setCertPathCheckers(accessors);
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setCertStores(Ljava/util/List;)V")
    public static void setCertStores(Tag tag, PKIXParameters params, List<CertStore> stores)
    {
        // If a single store in the list is flagged, the whole list is ignored and nothing is
        // forwarded.
        if (isFakeTestObject(stores))
            return;
        PKIXParametersBackend backend = getBackend(tag);
        if (backend != null)
        {
            backend.setCertStores(CertStoreHooks.getBackends(stores));
        }
    }

    /**
     * Stops at the first flagged store. A null list, or one with no flagged store, yields false.
     */
    private static boolean isFakeTestObject(List<CertStore> stores)
    {
        if (stores != null)
            for (Object store : stores)
                if (HostSerialUtils.isFakeTestObject(store))
                    return true;
        return false;
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setDate(Ljava/util/Date;)V")
    public static void setDate(Tag tag, PKIXParameters params, Date date)
    {
        // The date travels as milliseconds since the epoch from Date.getTime, with -1 meaning no
        // date. For example, new Date(1000) forwards 1000 and null forwards -1.
        long mcsTime = (date != null)? date.getTime() : -1;
        PKIXParametersBackend backend = getBackend(tag);
        if (backend != null)
            backend.setDate(mcsTime);
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setExplicitPolicyRequired(Z)V")
    public static void setExplicitPolicyRequired(Tag tag, PKIXParameters params, boolean isRequired)
    {
        PKIXParametersBackend backend = getBackend(tag);
        if (backend != null)
            backend.setExplicitPolicyRequired(isRequired);
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setInitialPolicies(Ljava/util/Set;)V")
    public static void setInitialPolicies(Tag tag, PKIXParameters params, Set<String> oids)
    {
        // The set becomes an array in its iteration order. A null set stays null, and an empty set
        // becomes a zero-length array.
        String[] oidz = (oids != null)? oids.toArray(new String[oids.size()]) : null;
        PKIXParametersBackend backend = getBackend(tag);
        if (backend != null)
            backend.setInitialPolicies(oidz);
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setPolicyMappingInhibited(Z)V")
    public static void setPolicyMappingInhibited(Tag tag, PKIXParameters params, boolean isInhibited)
    {
        PKIXParametersBackend backend = getBackend(tag);
        if (backend != null)
            backend.setPolicyMappingInhibited(isInhibited);
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setPolicyQualifiersRejected(Z)V")
    public static void setPolicyQualifiersRejected(Tag tag, PKIXParameters params, boolean isRejected)
    {
        PKIXParametersBackend backend = getBackend(tag);
        if (backend != null)
            backend.setPolicyQualifiersRejected(isRejected);
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setRevocationEnabled(Z)V")
    public static void setRevocationEnabled(Tag tag, PKIXParameters params, boolean isEnabled)
    {
        PKIXParametersBackend backend = getBackend(tag);
        if (backend != null)
            backend.setRevocationEnabled(isEnabled);
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setSigProvider(Ljava/lang/String;)V")
    public static void setSigProvider(Tag tag, PKIXParameters params, String providerName)
    {
        PKIXParametersBackend backend = getBackend(tag);
        if (backend != null)
            backend.setSigProvider(providerName);
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setTargetCertConstraints(Ljava/security/cert/CertSelector;)V")
    public static void setTargetCertConstraints(Tag tag, PKIXParameters params, CertSelector selector)
    {
        PKIXParametersBackend backend = getBackend(tag);
        if (backend != null)
        {
            // The selector is replaced by its accessor from CertSelectorHooks.getAccessor before
            // it is forwarded.
            backend.setTargetCertConstraints(CertSelectorHooks.getAccessor(selector));
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXParameters.setTrustAnchors(Ljava/util/Set;)V")
    public static void setTrustAnchors(Tag tag, PKIXParameters params, Set<TrustAnchor> trustAnchors)
    throws InvalidAlgorithmParameterException
    {
        PKIXParametersBackend backend = getBackend(tag);
        if (backend != null)
        {
            // Trust anchors are converted the same way as in the Set constructor hook. An
            // InvalidAlgorithmParameterException from the conversion or from the backend
            // propagates.
            backend.setTrustAnchors(TrustAnchorHooks.getBackends(trustAnchors));
        }
    }

    @ExitHookFor(method = "java/security/cert/PKIXBuilderParameters.<init>(Ljava/security/KeyStore;Ljava/security/cert/CertSelector;)V")
    public static void initBuilder(Tag tag, PKIXBuilderParameters params, KeyStore keyStore, CertSelector selector)
    throws KeyStoreException,
           InvalidAlgorithmParameterException
    {
        // This is where a PKIXBuilderParameters object gets its backend. The converted key store
        // and the target selector go into one PKIXParametersBackend.initBuilder call, whose result
        // overwrites tag.reference unconditionally.
        tag.reference = PKIXParametersBackend.initBuilder(SSLKeyStoreHooks.getBackend(keyStore),
                CertSelectorHooks.getAccessor(selector));
    }

    @ExitHookFor(method = "java/security/cert/PKIXBuilderParameters.<init>(Ljava/util/Set;Ljava/security/cert/CertSelector;)V")
    public static void initBuilder(Tag tag, PKIXBuilderParameters params, Set<TrustAnchor> trustAnchors, CertSelector selector)
    throws KeyStoreException,
           InvalidAlgorithmParameterException
    {
        tag.reference = PKIXParametersBackend.initBuilder(TrustAnchorHooks.getBackends(trustAnchors),
                CertSelectorHooks.getAccessor(selector));
    }

    @ExitHookFor(method = "java/security/cert/PKIXBuilderParameters.setMaxPathLength(I)V")
    public static void setMaxPathLength(Tag tag, PKIXBuilderParameters params, int n)
    {
        // n is forwarded unchanged, with no range check in this hook.
        PKIXParametersBackend backend = getBackend(tag);
        if (backend != null)
            backend.setMaxPathLength(n);
    }
}
