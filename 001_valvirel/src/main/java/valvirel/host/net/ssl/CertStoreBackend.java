/*
 * Creates JDK CertStore instances from three kinds of parameters, each with or without a named
 * provider, and wraps the store in a backend. The three kinds are a collection fed by a subclass
 * accessor, an LDAP server name and port, or no parameters at all. Collection contents arrive as
 * Parameter entries that are decoded on demand. Serialized certificate bytes become Certificate
 * objects, and CRL accessors are wrapped in CRLImpl, whose revocation check passes the certificate
 * to the accessor as serialized bytes. Exceptions thrown by CertStore.getInstance pass through
 * unchanged.
 */
package valvirel.host.net.ssl;

import static valvirel.core.config.BuiltInSelfTest.CRYPTO;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.LDAPCertStoreParameters;

import valvirel.host.net.ssl.CertStoreCollectionImpl.CollectionAccessor;

public final class CertStoreBackend {
    public static enum ParameterType {
        CERTIFICATE, CRL;
    }
    
    /**
     * Pairs a declared kind with a raw value. The decoded object is built anew on every get call
     * and is never cached.
     */
    public static final class Parameter {
        private final ParameterType type;
        private final Object value;

        public Parameter(ParameterType type, Object value) {
            this.type = type;
            this.value = value;
        }
        
        /**
         * The type tag and the runtime class of the value must both match. For example, a
         * CERTIFICATE entry whose value is a CRLAccessor falls through to the report and yields
         * null, and the collection's iterator and toArray skip null results. Certificate bytes are
         * deserialized by HostSerialUtils, which resolves only certificate, X500Principal and
         * primitive classes.
         */
        public Object get() {
            if (type == ParameterType.CERTIFICATE && value instanceof byte[]) {
                return HostSerialUtils.toCertificate((byte[]) value);
            }
            if (type == ParameterType.CRL && value instanceof CRLAccessor) {
                return new CRLImpl((CRLAccessor) value);
            }
            CRYPTO.failIfEnabled("unknown type; only Certificate and CRL supported");
            return null;
        }
    }

    /**
     * The type string given here becomes the CRL type reported by the wrapping CRLImpl, and the
     * subclass supplies the revocation check.
     */
    public static abstract class CRLAccessor {
        final String type;
        
        /**
         * The type is passed to the {@link CRL} super constructor of {@link CRLImpl}.
         */
        protected CRLAccessor(String type) {
            this.type = type;
        }
        
        /**
         * Checks a serialized certificate for revocation.
         */
        public abstract boolean isRevoked(byte[] cert);
        
        @Override
        public abstract String toString();
    }

    public static final class CRLImpl extends CRL {
        private final CRLAccessor accessor;
        
        CRLImpl(CRLAccessor accessor) {
            super(accessor.type);
            this.accessor = accessor;
        }
        
        @Override
        public boolean isRevoked(Certificate cert) {
            // The certificate is serialized afresh on every check. toString below is taken
            // entirely from the accessor.
            return accessor.isRevoked(HostSerialUtils.toBytes(cert));
        }
        
        @Override
        public String toString() {
            return accessor.toString();
        }
    }

    private final CertStore store;

    CertStoreBackend(CertStore store) {
        this.store = store;
    }
    
    CertStore getStore() {
        return store;
    }
    
    /**
     * A null store is mapped to a null backend instead of being wrapped.
     */
    private static CertStoreBackend newBackend(CertStore store) {
        if (store == null) {
            return null;
        }
        return new CertStoreBackend(store);
    }
    
    /**
     * A null accessor yields a null collection. CollectionCertStoreParameters rejects a null
     * collection with NullPointerException.
     */
    private static CertStoreCollectionImpl asCollection(CollectionAccessor accessor) {
        if (accessor == null) {
            return null;
        }
        return new CertStoreCollectionImpl(accessor);
    }
    
    /**
     * @see CertStore#getInstance(String, CertStoreParameters)
     */
    public static CertStoreBackend getInstanceCollection(String type, CollectionAccessor accessor)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // CollectionCertStoreParameters does not copy the collection it is given, so entries are
        // read through the wrapper and decoded from the accessor's Parameter array.
        CollectionCertStoreParameters params = new CollectionCertStoreParameters(asCollection(accessor));
        final CertStore store = CertStore.getInstance(type, params);
        return newBackend(store);
    }

    /**
     * @see CertStore#getInstance(String, CertStoreParameters, String)
     */
    public static CertStoreBackend getInstanceCollection(String type, CollectionAccessor accessor, String provider)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        CollectionCertStoreParameters params = new CollectionCertStoreParameters(asCollection(accessor));
        return newBackend(CertStore.getInstance(type, params, provider));
    }
    
    /**
     * @see CertStore#getInstance(String, CertStoreParameters)
     */
    public static CertStoreBackend getInstanceLDAP(String type, String serverName, int portNumber)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // The server name and port are passed to LDAPCertStoreParameters exactly as received, with
        // no range check on the port here.
        LDAPCertStoreParameters params = new LDAPCertStoreParameters(serverName, portNumber);
        return newBackend(CertStore.getInstance(type, params));
    }
    
    /**
     * @see CertStore#getInstance(String, CertStoreParameters, String)
     */
    public static CertStoreBackend getInstanceLDAP(String type, String serverName, int portNumber, String provider)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        LDAPCertStoreParameters params = new LDAPCertStoreParameters(serverName, portNumber);
        return newBackend(CertStore.getInstance(type, params, provider));
    }
    
    /**
     * @see CertStore#getInstance(String, CertStoreParameters)
     */
    public static CertStoreBackend getInstanceNull(String type)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // Null parameters suit store types that take none. For types that require parameters,
        // getInstance reports InvalidAlgorithmParameterException.
        return newBackend(CertStore.getInstance(type, null));
    }
    
    /**
     * @see CertStore#getInstance(String, CertStoreParameters, String)
     */
    public static CertStoreBackend getInstanceNull(String type, String provider)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        return newBackend(CertStore.getInstance(type, null, provider));
    }

}
