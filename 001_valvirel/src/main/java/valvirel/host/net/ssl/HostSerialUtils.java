/*
 * Converts between host security objects and the byte forms exchanged with the guest side.
 * Certificates and principals travel as Java object serialization and are read back through a
 * stream that resolves only certificate, X500Principal and primitive classes via the system class
 * loader. javax.security.cert certificates use their encoded form instead, and keys are rebuilt
 * from a type code, an algorithm name and encoded bytes. Null inputs map to null outputs
 * throughout, and arrays are converted element by element with positions kept. Failures are
 * reported through CRYPTO.failIfEnabled, then reads pass an IOException to
 * UnsafeUtils.throwException, writes throw UnsupportedOperationException, and the other
 * conversions return null.
 */
package valvirel.host.net.ssl;

import static valvirel.core.config.BuiltInSelfTest.CRYPTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.Key;
import java.security.KeyFactory;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

import valvirel.core.utils.UnsafeUtils;

/**
 * Stubs and utility methods for serialized objects from the Guest
 */
public class HostSerialUtils {
    /**
     * Class names of test stub objects recognized by {@link #isFakeTestObject(Object)}.
     */
    private static final String[] FAKE_TEST_OBJECT_TYPES = {
            "javasoft.sqe.tests.api.java.security.cert.StubX509Certificate",
            "javasoft.sqe.tests.api.java.security.cert.StubCertificate",
            "javasoft.sqe.tests.api.java.security.cert.PKIXParameters.StubCS",
            "javasoft.sqe.tests.api.java.security.KeyStore.aliasesTests$SKeyStore",
            "javasoft.sqe.tests.api.java.security.KeyStore.certificateTests$SKeyStore",
            "javasoft.sqe.tests.api.java.security.KeyStore.tigerTests$SKeyStore",
            "javasoft.sqe.tests.api.java.security.KeyStore.keyTests$SKeyStore",
            "javasoft.sqe.tests.api.java.security.KeyStore.miscTests$SKeyStore",
            "javasoft.sqe.tests.api.java.security.KeyStore.MyProvider"
    };

    /**
     * These checks classify a host exception by its SSL type. The other four types extend
     * SSLException, so isSSLException is also true for all of them.
     */
    public static boolean isSSLHandshakeException(Exception e) {
        return e instanceof SSLHandshakeException;
    }

    public static boolean isSSLKeyException(Exception e) {
        return e instanceof SSLKeyException;
    }

    public static boolean isSSLPeerUnverifiedException(Exception e) {
        return e instanceof SSLPeerUnverifiedException;
    }

    public static boolean isSSLProtocolException(Exception e) {
        return e instanceof SSLProtocolException;
    }

    public static boolean isSSLException(Exception e) {
        return e instanceof SSLException;
    }

    /**
     * Compares the exact runtime class name against the list, so subclasses of listed classes do
     * not match. A null object gives false.
     */
    public static boolean isFakeTestObject(Object o) {
        if (o != null) {
            String cls = o.getClass().getName();
            for (String fake : FAKE_TEST_OBJECT_TYPES) {
                if (cls.equals(fake)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Null bytes give null without opening a stream. Any failure, including a class rejected by
     * resolveClass, is reported and an IOException is handed to UnsafeUtils.throwException. Null
     * is returned only if that call returns.
     */
    private static Object readObject(byte[] serial) {
        if (serial == null) {
            return null;
        }
        try {
            return new HostObjectInputStream(serial).readObject();
        } catch (Exception e) {
            CRYPTO.failIfEnabled(e);
        UnsafeUtils.throwException(new IOException("SSL marshalling error", e));
            return null;
        }
    }
    
    /**
     * Extension of {@link ObjectInputStream} which resolves classes
     * through the system class loader, limited to the certificate and
     * principal types read by this class.
     */
    static final class HostObjectInputStream extends ObjectInputStream {
        /**
         * Class.forName cannot load primitive types by name, so this table supplies them. Capacity
         * 9 with load factor 1.0 holds the nine entries without resizing.
         */
        private static final HashMap<String,Class<?>> primClasses;
        static {
            primClasses = new HashMap<String,Class<?>>(9, (float) 1.0);
            primClasses.put("boolean", boolean.class);
            primClasses.put("byte", byte.class);
            primClasses.put("char", char.class);
            primClasses.put("short", short.class);
            primClasses.put("int", int.class);
            primClasses.put("long", long.class);
            primClasses.put("float", float.class);
            primClasses.put("double", double.class);
            primClasses.put("void", void.class);
        }

        HostObjectInputStream(byte[] data) throws IOException {
            super(new ByteArrayInputStream(data));
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            String name = desc.getName();
            Class<?> resolved;
            try {
                // The class is loaded without initialization, so no static initializer of a class
                // named in the stream runs before the type check.
                resolved = Class.forName(name, false, ClassLoader.getSystemClassLoader());
            } catch (ClassNotFoundException ex) {
                // Primitive names are served from the table and skip the type check, which would
                // accept them anyway.
                Class<?> cl = primClasses.get(name);
                if (cl != null) {
                    return cl;
                }
                throw ex;
            }
            // The check runs after loading, so a class that exists but is not an allowed type
            // fails with InvalidClassException instead of ClassNotFoundException.
            if (!isSupportedType(resolved)) {
                throw new InvalidClassException(name, "unsupported type");
            }
            return resolved;
        }

        private static boolean isSupportedType(Class<?> cl) {
            // Array classes are judged by their innermost component. For example, byte[][] reduces
            // to byte and passes, while Object[] reduces to Object and fails.
            while (cl.isArray()) {
                cl = cl.getComponentType();
            }
            // The enclosing-class test admits classes nested in Certificate, such as the
            // CertificateRep object that Certificate writes in its place during serialization.
            // X500Principal must match exactly, so its subclasses are rejected.
            return cl.isPrimitive()
                    || java.security.cert.Certificate.class.isAssignableFrom(cl)
                    || java.security.cert.Certificate.class.equals(cl.getEnclosingClass())
                    || X500Principal.class.equals(cl);
        }

        @Override
        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
            /*
             * Returns Proxy class the same way as
             * java.io.ObjectInputStream.resolveProxyClass(String[]).
             */
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            ClassLoader nonPublicLoader = null;
            boolean hasNonPublicInterface = false;

            // All non-public interfaces must share one class loader, and the proxy is then defined
            // in that loader. When every interface is public, the system loader is used.
            Class<?>[] classObjs = new Class[interfaces.length];
            for (int i = 0; i < interfaces.length; i++) {
                Class<?> cls = Class.forName(interfaces[i], false, cl);
                if ((cls.getModifiers() & Modifier.PUBLIC) == 0) {
                    if (hasNonPublicInterface) {
                        if (nonPublicLoader != cls.getClassLoader()) {
                            throw new IllegalAccessError("conflicting non-public interface class loaders");
                        }
                    } else {
                        nonPublicLoader = cls.getClassLoader();
                        hasNonPublicInterface = true;
                    }
                }
                classObjs[i] = cls;
            }
            try {
                return Proxy.getProxyClass(
                        hasNonPublicInterface ? nonPublicLoader : cl,
                                classObjs);
            } catch (IllegalArgumentException e) {
                // Proxy.getProxyClass signals an invalid interface combination with
                // IllegalArgumentException. It is rethrown as ClassNotFoundException to fit the
                // resolveProxyClass contract.
                throw new ClassNotFoundException(null, e);
            }
        }
    }

    /**
     * Starting buffer capacity for writes. It begins at 256 bytes and grows to the largest result
     * seen so far, so after a 1,200-byte certificate the next write starts with 1,200.
     */
    private static int largestWriteSize = 256;
    
    private static byte[] writeObject(Serializable o) {
        if (o == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(largestWriteSize);
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(o);
            // Flushing moves the stream's buffered block data into out before the bytes are taken.
            // Without it the result could be cut short.
            oos.flush();
            byte[] result = out.toByteArray();
            if (result.length > largestWriteSize) {
                largestWriteSize = result.length;
            }
            return result;
        } catch (Exception e) {
            CRYPTO.failIfEnabled(e);
            throw new UnsupportedOperationException("Host marshal error");
        }
    }

    /**
     * Positions are kept, so a null or unsupported principal shows up as a null element.
     */
    static byte[][] toBytes(Principal[] issuers) {
        if (issuers == null) {
            return null;
        }
        byte[][] newIssuers = new byte[issuers.length][];
        for (int i = 0; i < issuers.length; i++) {
            newIssuers[i] = toBytes(issuers[i]);
        }
        return newIssuers;
    }
    
    /**
     * Only Serializable principals can be written. Any other principal is reported and gives null.
     */
    static byte[] toBytes(Principal issuer) {
        if (issuer == null) {
            return null;
        } else if (issuer instanceof Serializable) {
            return writeObject((Serializable) issuer);
        } else {
            CRYPTO.failIfEnabled("unsupported principal type");
            return null;
        }
    }

    /**
     * Legacy certificates are sent as their getEncoded form, not serialized. toCertificate cannot
     * read these bytes because it expects serialized objects.
     */
    static byte[] toBytes(javax.security.cert.X509Certificate cert) {
        if (cert == null) {
            return null;
        }
        try {
            return cert.getEncoded();
        } catch (Exception e) {
            CRYPTO.failIfEnabled(e);
            return null;
        }
    }
    
    static byte[][] toBytes(javax.security.cert.X509Certificate[] certs) {
        if (certs == null) {
            return null;
        }
        byte[][] newCerts = new byte[certs.length][];
        for (int i = 0; i < certs.length; i++) {
            newCerts[i] = toBytes(certs[i]);
        }
        return newCerts;
    }
    
    static byte[][] toBytes(java.security.cert.X509Certificate[] certs) {
        if (certs == null) {
            return null;
        }
        byte[][] newCerts = new byte[certs.length][];
        for (int i = 0; i < certs.length; i++) {
            newCerts[i] = toBytes(certs[i]);
        }
        return newCerts;
    }

    /**
     * Type code 1 is a public key in X.509 encoding, 2 a private key in PKCS#8 encoding, and 3 raw
     * secret-key bytes. Any other code, or any factory failure, is reported and yields null.
     */
    static Key toKey(KeyStruct struct) {
        if (struct == null) {
            return null;
        }
        try {
            if (struct.type == 1) { // public key
                KeyFactory factory = KeyFactory.getInstance(struct.algorithm);
                X509EncodedKeySpec spec = new X509EncodedKeySpec(struct.encoded);
                return factory.generatePublic(spec);
            } else if (struct.type == 2) { // private key
                KeyFactory factory = KeyFactory.getInstance(struct.algorithm);
                PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(struct.encoded);
                return factory.generatePrivate(spec);
            } else if (struct.type == 3) { // secret key
                // The key goes through SecretKeyFactory.generateSecret, so the algorithm must have
                // a registered SecretKeyFactory. Otherwise the lookup fails and null is returned.
                SecretKeyFactory factory = SecretKeyFactory.getInstance(struct.algorithm);
                SecretKeySpec spec = new SecretKeySpec(struct.encoded, struct.algorithm);
                return factory.generateSecret(spec);
            } else {
                CRYPTO.failIfEnabled("unsupported key type");
                return null;
            }
        } catch (Exception e) {
            CRYPTO.failIfEnabled(e);
            return null;
        }
    }
    
    /**
     * Starts with an X509Certificate[] and switches to a Certificate[] the first time a decoded
     * certificate is not X.509, copying the earlier elements. For example, [X509, other, X509]
     * yields a Certificate[] of three. After the switch the component type is Certificate, so no
     * further copy happens, and null entries keep their place without forcing a switch.
     */
    static java.security.cert.Certificate[] toCertificates(byte[][] embedded) {
        if (embedded == null) {
            return null;
        }
        java.security.cert.Certificate[] peerCerts = new java.security.cert.X509Certificate[embedded.length];
        Class<?> type = peerCerts.getClass().getComponentType();
        for (int i = 0; i < peerCerts.length; i++) {
            java.security.cert.Certificate cert = toCertificate(embedded[i]);
            if (cert != null && !type.isAssignableFrom(cert.getClass())) {
                // not an X509Certificate: widen the array to Certificate[]
                java.security.cert.Certificate[] copy = new java.security.cert.Certificate[peerCerts.length];
                type = copy.getClass().getComponentType();
                System.arraycopy(peerCerts, 0, copy, 0, i);
                peerCerts = copy;
            }
            // Without the switch above, storing a non-X.509 certificate into the X509Certificate[]
            // would throw ArrayStoreException.
            peerCerts[i] = cert;
        }
        return peerCerts;
    }

    static java.security.cert.Certificate toCertificate(byte[] embedded) {
        // Bytes holding an X500Principal deserialize successfully but then fail this cast with
        // ClassCastException.
        return (java.security.cert.Certificate) readObject(embedded);
    }

    static byte[] toBytes(java.security.cert.X509Certificate cert) {
        return writeObject(cert);
    }
    
    static byte[][] toBytes(java.security.cert.Certificate[] certs) {
        if (certs == null) {
            return null;
        }
        byte[][] newCerts = new byte[certs.length][];
        for (int i = 0; i < certs.length; i++) {
            newCerts[i] = toBytes(certs[i]);
        }
        return newCerts;
    }

    static byte[] toBytes(java.security.cert.Certificate cert) {
        // Uses the same serialization that toCertificate reads back.
        return writeObject(cert);
    }
    
    static PrivateKey toPrivateKey(KeyStruct struct) {
        // A null struct or a failed build gives null. Null fails the instanceof test below, is
        // reported, and is then returned as a null key.
        Key keyObj = toKey(struct);
        if (!(keyObj instanceof PrivateKey)) {
            CRYPTO.failIfEnabled("invalid key type");
        }
        return (PrivateKey) keyObj;
    }
    
    static PublicKey toPublicKey(KeyStruct struct) {
        Key keyObj = toKey(struct);
        if (!(keyObj instanceof PublicKey)) {
            CRYPTO.failIfEnabled("invalid key type");
        }
        return (PublicKey) keyObj;
    }

    static X500Principal toX500Principal(byte[] serial) {
        return (X500Principal) readObject(serial);
    }

    static java.security.cert.X509Certificate toX509Certificate(byte[] serial) {
        return (java.security.cert.X509Certificate) readObject(serial);
    }
    
    static java.security.cert.X509Certificate[] toX509Certificates(byte[][] serial) {
        if (serial == null) {
            return null;
        }
        // Each element is decoded independently and keeps its position, so a null input element
        // gives a null result element.
        java.security.cert.X509Certificate[] result = new java.security.cert.X509Certificate[serial.length];
        for (int i = 0; i < serial.length; i++) {
            result[i] = toX509Certificate(serial[i]);
        }
        return result;
    }
}
