/*
 * Exposes an SSLSessionBackend as a standard SSLSession. Session facts such as id, cipher suite,
 * protocol, times and buffer sizes are delegated directly, while principals and certificates are
 * converted by GuestSerialUtils. The peer lookups convert any exception through
 * GuestSerialUtils.throwAsGuest. Application values live only in this handle, in a lazily created
 * map guarded by the handle's monitor, and adding or removing them fires SSLSessionBindingListener
 * callbacks. Because of that, two handles over the same backend session keep separate sets of
 * values.
 */
package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.security.Principal;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.X509Certificate;

import valvirel.host.net.ssl.SSLSessionBackend;

@Inaccessible
public final class SSLSessionHandle implements SSLSession {

    private final SSLSessionBackend backend;
    /**
     * Whatever context the creator supplied; getSessionContext returns it without consulting the
     * backend.
     */
    private final SSLSessionContext context;
    /**
     * Stays null until the first value method runs; it is touched only through getValues from
     * synchronized methods.
     */
    private HashMap<String, Object> values;

    SSLSessionHandle(SSLSessionBackend backend, SSLSessionContext context) {
        this.backend = backend;
        this.context = context;
    }

    @Override
    public byte[] getId() {
        return backend.getId();
    }

    @Override
    public Principal getLocalPrincipal() {
        return GuestSerialUtils.toPrincipal(backend.getLocalPrincipal());
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        try {
            // Any failure from the backend or from the conversion goes to throwAsGuest, and its
            // result is thrown, so the method never returns normally after an exception.
            return GuestSerialUtils.toPrincipal(backend.getPeerPrincipal());
        } catch (Exception e) { 
            throw GuestSerialUtils.throwAsGuest(e);
        }
    }

    @Override
    public boolean isValid() {
        return backend.isValid();
    }

    @Override
    public void invalidate() {
        backend.invalidate();
    }

    @Override
    public X509Certificate[] getPeerCertificateChain()
            throws SSLPeerUnverifiedException {
        try {
            return GuestSerialUtils.toJavaxX509Certificates(backend.getPeerCertificateChain());
        } catch (Exception e) {
            throw GuestSerialUtils.throwAsGuest(e);
        }
    }

    @Override
    public Certificate[] getPeerCertificates()
            throws SSLPeerUnverifiedException {
        try {
            return GuestSerialUtils.toCertificates(backend.getPeerCertificates());
        } catch (Exception e) {
            throw GuestSerialUtils.throwAsGuest(e);
        }
    }

    @Override
    public Certificate[] getLocalCertificates() {
        // Unlike the peer lookups, this call has no try block, so exceptions from the backend or
        // the conversion propagate unchanged.
        return GuestSerialUtils.toCertificates(backend.getLocalCertificates());
    }

    @Override
    public SSLSessionContext getSessionContext() {
        return context;
    }

    @Override
    public int getApplicationBufferSize() {
        return backend.getApplicationBufferSize();
    }

    @Override
    public String getCipherSuite() {
        return backend.getCipherSuite();
    }

    @Override
    public long getCreationTime() {
        return backend.getCreationTime();
    }

    @Override
    public long getLastAccessedTime() {
        return backend.getLastAccessedTime();
    }

    @Override
    public int getPacketBufferSize() {
        return backend.getPacketBufferSize();
    }

    @Override
    public int getPeerPort() {
        return backend.getPeerPort();
    }

    @Override
    public String getProtocol() {
        return backend.getProtocol();
    }

    @Override
    public String getPeerHost() {
        return backend.getPeerHost();
    }


    //Object
    @Override
    public String toString() {
        return backend.toString();
    }


    /**
     * Not synchronized itself; every caller holds the handle's monitor, which keeps the lazy
     * creation from running twice.
     */
    private HashMap<String, Object> getValues() {
        if (values == null) {
            values = new HashMap<String, Object>();
        }
        return values;
    }

    @Override
    public synchronized void putValue(String name, Object value) {
        // Null names and null values are rejected before the map changes, so a failed put leaves
        // the values and listeners untouched.
        if (name == null || value == null) {
            throw new IllegalArgumentException("arguments can not be null"); //$NON-NLS-1$
        }

        // When a name is replaced, the old value is told it was unbound before the new one is told
        // it was bound; putting the same listener twice under one name makes it receive
        // valueUnbound and then valueBound.
        Object old = getValues().put(name, value);
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(
                    new SSLSessionBindingEvent(this, name));
        }
        if (value instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) value).valueBound(
                    new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public synchronized Object getValue(String name) {
        return getValues().get(name);
    }

    @Override
    public synchronized void removeValue(String name) {
        // Removing a name that is not present returns null from the map, so no event is fired.
        Object old = getValues().remove(name);
        if (old instanceof SSLSessionBindingListener) {
            ((SSLSessionBindingListener) old).valueUnbound(
                    new SSLSessionBindingEvent(this, name));
        }
    }

    @Override
    public synchronized String[] getValueNames() {
        Set<String> names = getValues().keySet();
        // The names are copied into a new array, so later puts or removes do not change an array
        // already returned.
        return names.toArray(new String[names.size()]);
    }

}
