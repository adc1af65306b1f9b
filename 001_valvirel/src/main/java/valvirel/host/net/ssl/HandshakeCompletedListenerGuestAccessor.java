/*
 * Receives completed handshakes. Its host-facing listener is created on the first request and
 * reused afterwards, so every getHostRef call on one accessor returns the same listener object.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

@Inaccessible
public abstract class HandshakeCompletedListenerGuestAccessor {
    public abstract void handshakeCompleted(SSLSessionBackend event);

    /**
     * Returns the host-accessible object referencing this Guest interface.
     */
    public Object getHostRef() {
        return getHostListener();
    }

    private GuestHandshakeCompletedListener impl;
    
    GuestHandshakeCompletedListener getHostListener() {
        if (impl == null) {
            impl = new GuestHandshakeCompletedListener(this);
        }
        return impl;
    }
}
