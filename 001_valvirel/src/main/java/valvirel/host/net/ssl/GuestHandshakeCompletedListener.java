/*
 * Forwards JSSE handshake-completed events to a guest accessor. The event itself is replaced by an
 * SSLSessionBackend built around the event's session, so only the session reaches the accessor.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;

@Inaccessible
public final class GuestHandshakeCompletedListener implements HandshakeCompletedListener {
    private HandshakeCompletedListenerGuestAccessor guestAccessor;
    
    GuestHandshakeCompletedListener(HandshakeCompletedListenerGuestAccessor guestAccessor) {
        this.guestAccessor = guestAccessor;
    }

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        SSLSession session = event.getSession();
        guestAccessor.handshakeCompleted(new SSLSessionBackend(session));
    }
}
