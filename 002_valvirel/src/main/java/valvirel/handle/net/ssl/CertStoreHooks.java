/*
 * Exit hooks on the three CertStore.getInstance overloads attach a CertStoreBackend to the Tag of
 * each returned CertStore, choosing the backend factory by the type of the parameters. getBackend
 * and getBackends read that backend back for other code in this package. Collection parameters are
 * wrapped in CollectionAccessorImpl, which converts the held certificates to bytes and the CRLs to
 * CRLAccessorImpl only when toArray is called. The static initializer throws unless TLS upgrade is
 * on and the boot JRE is Java 6 or older, so in any other setup the class cannot be initialized
 * and none of its hooks run.
 */
package valvirel.handle.net.ssl;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.LDAPCertStoreParameters;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.ExitHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.jvc.BootInfo;
import valvirel.host.net.ssl.CertStoreBackend;
import valvirel.host.net.ssl.CertStoreCollectionImpl;

public class CertStoreHooks {
    static {
        // Both conditions are required. A throw from a static initializer surfaces as
        // ExceptionInInitializerError on first use and as NoClassDefFoundError on later uses.
        if (!TLSUpgradeBackend.isTLSUpgrade() || !BootInfo.getJRE().isJava6Minus()) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("TLSUpgrade must be enabled");
            throw new UnsupportedOperationException("TLSUpgrade must be enabled");
        }
    }
    
    /**
     * A null store gives null, and a store without a tag throws from getTag. Otherwise the tag's
     * reference is cast, so any value there that is not a CertStoreBackend throws
     * ClassCastException.
     */
    static CertStoreBackend getBackend(CertStore subject) {
        if (subject == null) {
            return null;
        }
        
        return (CertStoreBackend) getTag(subject).reference;
    }
    
    /**
     * Keeps positions: backends[i] belongs to certStores.get(i), and a null store in the list
     * gives a null entry. A null list gives null, not an empty array.
     */
    static CertStoreBackend[] getBackends(List<CertStore> certStores) {
        if (certStores == null) {
            return null;
        }
        
        CertStoreBackend[] backends = new CertStoreBackend[certStores.size()];
        for (int i = 0; i < backends.length; i++) {
            backends[i] = getBackend(certStores.get(i));
        }
        return backends;
    }
    
    /**
     * A missing tag is reported to the CRYPTO self test and then raised as
     * UnsupportedOperationException, so callers never receive null.
     */
    private static Tag getTag(CertStore subject) {
        Tag tag = TagAccessor.getTag(subject);
        if (tag == null) {
            BuiltInSelfTest.CRYPTO.failIfEnabled("missing tag");
            throw new UnsupportedOperationException("missing tag");
        }
        
        return tag;
    }
    
    /**
     * The array is sized by collection.size(), and an element that is neither a Certificate nor a
     * CRL leaves its slot null, so {certificate, "x", crl} gives [CERTIFICATE, null, CRL].
     * Certificates are converted to bytes here, while each CRL is wrapped and the wrapper keeps a
     * reference to it.
     */
    private static CertStoreBackend.Parameter[] asParameters(Collection collection) {
        CertStoreBackend.Parameter[] parameters = new CertStoreBackend.Parameter[collection.size()];
        Iterator iterator = collection.iterator();
        
        // Both tests keep the loop inside the array and the iterator if the collection's size and
        // its element count disagree; any slots the loop never reaches stay null.
        for(int i=0; iterator.hasNext() && i < parameters.length; i++) {
            Object object = iterator.next();
            
            if (object instanceof Certificate) {
                parameters[i] = new CertStoreBackend.Parameter(CertStoreBackend.ParameterType.CERTIFICATE, GuestSerialUtils.toBytes((Certificate) object));
            } else if (object instanceof CRL) {
                parameters[i] = new CertStoreBackend.Parameter(CertStoreBackend.ParameterType.CRL, new CRLAccessorImpl((CRL) object));
            }
        }
        
        return parameters;
    }
    
    /**
     * Lets the backend ask a CRL about a certificate given as bytes. The CRL type goes to the
     * superclass constructor, and each isRevoked call decodes the bytes anew.
     */
    static final class CRLAccessorImpl extends CertStoreBackend.CRLAccessor {
        private final CRL subject;
        
        CRLAccessorImpl(CRL subject) {
            super(subject.getType());
            this.subject = subject;
        }
        
        public boolean isRevoked(byte[] cert) {
            return subject.isRevoked(GuestSerialUtils.toCertificate(cert));
        }
        
        @Override
        public String toString() {
            return subject.toString();
        }
    }
    
    /**
     * Holds the collection itself, so size, isEmpty and toArray read it at call time, and each
     * toArray call builds a new parameter array.
     */
    static final class CollectionAccessorImpl extends CertStoreCollectionImpl.CollectionAccessor {
        private final Collection collection;
        
        CollectionAccessorImpl(Collection collection) {
            this.collection = collection;
        }
        
        public int size() {
            return collection.size();
        }
        
        public boolean isEmpty() {
            return collection.isEmpty();
        }
        
        public CertStoreBackend.Parameter[] toArray() {
            return asParameters(collection);
        }
    }

    /**
     * Null parameters give a null accessor, but getInstance never reaches this with null because
     * it tests params for null first.
     */
    private static CertStoreCollectionImpl.CollectionAccessor getAccessor(CollectionCertStoreParameters subject) {
        if (subject == null) {
            return null;
        }

        return new CollectionAccessorImpl(subject.getCollection());
    }
    
    /**
     * params is tested for null first, then for the two known parameter types. Any other
     * CertStoreParameters class is reported to the self test and still gets a null-parameter
     * backend, so every non-null returned store ends up with a backend in its tag. A null returned
     * store is passed through with nothing set.
     */
    @ExitHookFor(method="java/security/cert/CertStore.getInstance(Ljava/lang/String;Ljava/security/cert/CertStoreParameters;)Ljava/security/cert/CertStore;")
    public static CertStore getInstance(Tag accessTag, Class staticClass, String type, CertStoreParameters params, CertStore returned) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        if (returned != null) {
            Tag tag = getTag(returned);
            CertStoreBackend backend = null;
            
            if (params == null) {
                backend = CertStoreBackend.getInstanceNull(type);
            } else if (params instanceof LDAPCertStoreParameters) {
                LDAPCertStoreParameters param = (LDAPCertStoreParameters)params;
                backend = CertStoreBackend.getInstanceLDAP(type, param.getServerName(), param.getPort());
            } else if (params instanceof CollectionCertStoreParameters) {
                backend = CertStoreBackend.getInstanceCollection(type, getAccessor((CollectionCertStoreParameters) params));
            } else {
                BuiltInSelfTest.CRYPTO.failIfEnabled("unknown CertStoreParameters type");
                backend = CertStoreBackend.getInstanceNull(type);
            }
            
            tag.reference = backend;
        }
        
        return returned;
    }
    
    @ExitHookFor(method="java/security/cert/CertStore.getInstance(Ljava/lang/String;Ljava/security/cert/CertStoreParameters;Ljava/security/Provider;)Ljava/security/cert/CertStore;")
    public static CertStore getInstance(Tag accessTag, Class staticClass, String type, CertStoreParameters params, Provider provider, CertStore returned) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        if (returned != null) {
            // A null Provider becomes a null provider name for the backend factories.
            String name = provider != null ? provider.getName() : null;
            Tag tag = getTag(returned);
            CertStoreBackend backend = null;
            
            if (params == null) {
                backend = CertStoreBackend.getInstanceNull(type, name);
            } else if (params instanceof LDAPCertStoreParameters) {
                LDAPCertStoreParameters param = (LDAPCertStoreParameters)params;
                backend = CertStoreBackend.getInstanceLDAP(type, param.getServerName(), param.getPort(), name);
            } else if (params instanceof CollectionCertStoreParameters) {
                backend = CertStoreBackend.getInstanceCollection(type, getAccessor((CollectionCertStoreParameters) params), name);
            } else {
                BuiltInSelfTest.CRYPTO.failIfEnabled("unknown CertStoreParameters type");
                backend = CertStoreBackend.getInstanceNull(type, name);
            }
            
            tag.reference = backend;
        }
        
        return returned;
    }
    
    /**
     * Chooses the backend the same way as the two-argument form and passes the provider name
     * string on as given.
     */
    @ExitHookFor(method="java/security/cert/CertStore.getInstance(Ljava/lang/String;Ljava/security/cert/CertStoreParameters;Ljava/lang/String;)Ljava/security/cert/CertStore;")
    public static CertStore getInstance(Tag accessTag, Class staticClass, String type, CertStoreParameters params, String provider, CertStore returned) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        if (returned != null) {
            Tag tag = getTag(returned);
            CertStoreBackend backend = null;
            
            if (params == null) {
                backend = CertStoreBackend.getInstanceNull(type, provider);
            } else if (params instanceof LDAPCertStoreParameters) {
                LDAPCertStoreParameters param = (LDAPCertStoreParameters)params;
                backend = CertStoreBackend.getInstanceLDAP(type, param.getServerName(), param.getPort(), provider);
            } else if (params instanceof CollectionCertStoreParameters) {
                backend = CertStoreBackend.getInstanceCollection(type, getAccessor((CollectionCertStoreParameters) params), provider);
            } else {
                BuiltInSelfTest.CRYPTO.failIfEnabled("unknown CertStoreParameters type");
                backend = CertStoreBackend.getInstanceNull(type, provider);
            }
            
            tag.reference = backend;
        }
        
        return returned;
    }
}
