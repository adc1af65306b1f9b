/*
 * Exposes a host SSLSession with host types converted to plain values: principals become byte
 * arrays, and certificate lists become arrays of encoded certificates through HostSerialUtils.
 * SSLEngineBackend.getSession creates instances and reuses one wrapper per host session, so each
 * method reads the live session rather than a snapshot.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

@Inaccessible
public class SSLSessionBackend {
    private final SSLSession session;

    SSLSessionBackend(SSLSession session) {
        this.session = session;
    }

    public byte[] getId() {
        return session.getId();
    }

    public boolean isValid() {
        return session.isValid();
    }

    public void invalidate() {
        session.invalidate();
    }

    public int getHashCode(){
        // Returns the hash of the host session object, so callers can tell sessions apart without
        // holding the host reference.
        return session.hashCode();
    }

    public long getLastAccessedTime(){
        return session.getLastAccessedTime();
    }

    public long getCreationTime() {
        return session.getCreationTime();
    }
    public String getCipherSuite() {
        return session.getCipherSuite();
    }
    public int getApplicationBufferSize(){
        return session.getApplicationBufferSize();
    }

    public int getPacketBufferSize(){
        return session.getPacketBufferSize();
    }

    public String getPeerHost(){
        return session.getPeerHost();
    }

    public int getPeerPort() {
        return session.getPeerPort();
    }

    public String getProtocol() {
        return session.getProtocol();
    }

    public String getToString() {
        return session.toString();
    }

    /**
     * The peer accessors throw SSLPeerUnverifiedException when the peer's identity was not
     * established, for example with an anonymous cipher suite or before the handshake completes.
     */
    public byte[] getPeerPrincipal() throws SSLPeerUnverifiedException {
        return HostSerialUtils.toBytes(session.getPeerPrincipal());
    }

    public byte[] getLocalPrincipal() {
        return HostSerialUtils.toBytes(session.getLocalPrincipal());
    }

    public byte[][] getPeerCertificateChain() throws SSLPeerUnverifiedException {
        return HostSerialUtils.toBytes(session.getPeerCertificateChain());
    }

    public byte[][] getPeerCertificates() throws SSLPeerUnverifiedException {
        return HostSerialUtils.toBytes(session.getPeerCertificates());
    }

    public byte[][] getLocalCertificates(){
        // When no local certificates were sent, the host returns null, and that null is passed to
        // HostSerialUtils as it is.
        return HostSerialUtils.toBytes(session.getLocalCertificates());
    }

    public String[] getValueNames() {
        return session.getValueNames();
    }
}
