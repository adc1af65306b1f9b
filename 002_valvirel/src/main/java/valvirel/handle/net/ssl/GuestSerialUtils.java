package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Key;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

import valvirel.core.utils.UnsafeUtils;
import valvirel.host.net.ssl.HostSerialUtils;
import valvirel.host.net.ssl.KeyStruct;

/**
 * Guest side of {@link HostSerialUtils}: turns Guest certificates, principals and keys into the
 * serialized forms the Host backends take, and Host results back into Guest objects.
 */
@Inaccessible
public class GuestSerialUtils {

    private static Object readObject(byte[] serial) {
        if (serial == null) {
            return null;
        }
        try {
            return new ObjectInputStream(new ByteArrayInputStream(serial)).readObject();
        } catch (Exception e) {
            throw UnsafeUtils.throwException(new IOException("SSL marshalling error", e));
        }
    }

    private static byte[] writeObject(Serializable o) {
        if (o == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(o);
            oos.flush();
            return out.toByteArray();
        } catch (Exception e) {
            throw new UnsupportedOperationException("Guest marshal error");
        }
    }

    static byte[] toBytes(Certificate cert) {
        return writeObject(cert);
    }

    static byte[][] toBytes(Certificate[] certs) {
        if (certs == null) {
            return null;
        }
        byte[][] result = new byte[certs.length][];
        for (int i = 0; i < certs.length; i++) {
            result[i] = toBytes(certs[i]);
        }
        return result;
    }

    static byte[] toBytes(X500Principal principal) {
        return writeObject(principal);
    }

    /** Codes as read by HostSerialUtils.toKey; null for null or an unknown kind of key. */
    static KeyStruct toBytes(Key key) {
        if (key == null) {
            return null;
        }
        int type;
        if (key instanceof PublicKey) {
            type = KeyStruct.PUBLIC_KEY;
        } else if (key instanceof PrivateKey) {
            type = KeyStruct.PRIVATE_KEY;
        } else if (key instanceof SecretKey) {
            type = KeyStruct.SECRET_KEY;
        } else {
            return null;
        }
        return new KeyStruct(type, key.getAlgorithm(), key.getEncoded());
    }

    static Principal toPrincipal(byte[] serial) {
        return (Principal) readObject(serial);
    }

    static Certificate toCertificate(byte[] serial) {
        return (Certificate) readObject(serial);
    }

    static Certificate[] toCertificates(byte[][] serial) {
        if (serial == null) {
            return null;
        }
        Certificate[] certs = new Certificate[serial.length];
        for (int i = 0; i < serial.length; i++) {
            certs[i] = toCertificate(serial[i]);
        }
        return certs;
    }

    static X509Certificate[] toX509Certificates(byte[][] serial) {
        if (serial == null) {
            return null;
        }
        X509Certificate[] certs = new X509Certificate[serial.length];
        for (int i = 0; i < serial.length; i++) {
            certs[i] = (X509Certificate) toCertificate(serial[i]);
        }
        return certs;
    }

    /** The legacy certificates cross in their encoded form (see HostSerialUtils.toBytes). */
    static javax.security.cert.X509Certificate[] toJavaxX509Certificates(byte[][] encoded) throws Exception {
        if (encoded == null) {
            return null;
        }
        javax.security.cert.X509Certificate[] certs = new javax.security.cert.X509Certificate[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            certs[i] = (encoded[i] == null) ? null : javax.security.cert.X509Certificate.getInstance(encoded[i]);
        }
        return certs;
    }

    /**
     * Throws a Host exception as the Guest's exception of the same SSL kind (other exceptions as
     * they are). Declared to return so callers can write {@code throw throwAsGuest(e)}.
     */
    static RuntimeException throwAsGuest(Exception e) {
        Exception guest = e;
        if (HostSerialUtils.isSSLHandshakeException(e)) {
            guest = new SSLHandshakeException(e.getMessage());
        } else if (HostSerialUtils.isSSLKeyException(e)) {
            guest = new SSLKeyException(e.getMessage());
        } else if (HostSerialUtils.isSSLPeerUnverifiedException(e)) {
            guest = new SSLPeerUnverifiedException(e.getMessage());
        } else if (HostSerialUtils.isSSLProtocolException(e)) {
            guest = new SSLProtocolException(e.getMessage());
        } else if (HostSerialUtils.isSSLException(e)) {
            guest = new SSLException(e.getMessage());
        }
        if (guest != e) {
            guest.initCause(e);
        }
        throw UnsafeUtils.throwException(guest);
    }
}
