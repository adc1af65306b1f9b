package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

import valvirel.host.net.ssl.HandshakeCompletedListenerGuestAccessor;
import valvirel.host.net.ssl.SSLSessionBackend;

/**
 * What SSLSocketHandle.addHandshakeCompletedListener hands to the backend in place of a guest
 * listener: a completed handshake reaches the guest listener as an event on the guest socket,
 * carrying that socket's guest session.
 */
@Inaccessible
final class HandshakeCompletedListenerGuestAccessorImpl extends HandshakeCompletedListenerGuestAccessor {

    private final SSLSocketHandle socket;

    private final HandshakeCompletedListener listener;

    HandshakeCompletedListenerGuestAccessorImpl(SSLSocketHandle socket, HandshakeCompletedListener listener) {
        this.socket = socket;
        this.listener = listener;
    }

    @Override
    public void handshakeCompleted(SSLSessionBackend session) {
        listener.handshakeCompleted(new HandshakeCompletedEvent(socket, socket.getSession()));
    }
}
