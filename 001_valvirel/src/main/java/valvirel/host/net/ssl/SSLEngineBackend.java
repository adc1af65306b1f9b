/*
 * Wraps a host SSLEngine so callers pass ByteBufferBackend objects and get back int codes and
 * wrapper objects instead of host types. Each wrap or unwrap turns the backends into host
 * ByteBuffers, calls the engine, and wraps its SSLEngineResult in an SSLEngineResultBackend;
 * status enums leave as their ordinals. getSession remembers the last host session and its
 * SSLSessionBackend, so a repeat call for the same session returns the same wrapper. Most other
 * methods pass straight through to the engine, so its handshake and close ordering rules apply
 * unchanged.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AlgorithmConstraints;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

import valvirel.core.cache.Pair;
import valvirel.host.jaf.tlsupgrade.TLSUpgradeBackend;
import valvirel.host.nio.ByteBufferBackend;

@Inaccessible
public class SSLEngineBackend {
    /**
     * The engine that every call delegates to; it is fixed at construction and getHostRef exposes
     * it untyped.
     */
    private final SSLEngine hostSSLEngine;
    /**
     * The last host session paired with its wrapper; only getSession reads and replaces it, and it
     * holds one entry at a time.
     */
    private Pair lastHostSession;
    public  Pair lastGuestSession;

    public SSLEngineBackend(SSLEngine sslEngine) {
        hostSSLEngine = sslEngine;
        // Records the engine's supported protocols as a bracketed list, for example [TLSv1.2,
        // TLSv1.3], when the backend is created.
        TLSUpgradeBackend
                .getInstance()
                .logSecurityEvent(0, Arrays.toString(hostSSLEngine.getSupportedProtocols()));
    }

    public Object getHostRef() {
        return hostSSLEngine;
    }

    public String getPeerHost() {
        return hostSSLEngine.getPeerHost();
    }

    public int getPeerPort() {
        return hostSSLEngine.getPeerPort();
    }

    /**
     * Maps each backend to its ByteBuffer in the same order, so three backends give a
     * three-element array. A null array yields null, while a null element throws
     * NullPointerException at the getByteBuffer call.
     */
    private static ByteBuffer[] getByteBuffers(ByteBufferBackend[] backends){
        if (backends == null) {
            return null;
        }
        int length = backends.length;
        ByteBuffer[] ret = new ByteBuffer[length];
        for (int i = 0; i < length; i++) {
            ret[i] = backends[i].getByteBuffer();
        }
        return ret;
    }

    /**
     * Unwraps one backend and turns a null backend into null; the host engine's wrap and unwrap
     * then reject a null buffer with IllegalArgumentException.
     */
    public static ByteBuffer getByteBuffer(ByteBufferBackend backend){
        if (backend != null) {
            return backend.getByteBuffer();
        }
        return null;
    }

    /**
     * The result wrapper carries the engine's status, handshake status and byte counts; exceptions
     * from the engine, including SSLException, propagate unchanged.
     */
    public SSLEngineResultBackend wrap(final ByteBufferBackend srcBuffer, final ByteBufferBackend dstBuffer) throws IOException {
        return new SSLEngineResultBackend(hostSSLEngine.wrap(getByteBuffer(srcBuffer), getByteBuffer(dstBuffer)));
    }

    public SSLEngineResultBackend wrap(final ByteBufferBackend[] srcBuffers, final ByteBufferBackend dstBuffer) throws IOException {
        return new SSLEngineResultBackend(hostSSLEngine.wrap(getByteBuffers(srcBuffers), getByteBuffer(dstBuffer)));
    }

    /**
     * offset and length select a sub-range of the converted array, so offset 1 and length 2 on
     * four sources reads buffers 1 and 2. The whole array is still converted first.
     */
    public SSLEngineResultBackend wrap(final ByteBufferBackend[] srcBuffers, final int offset, final int length , final ByteBufferBackend dstBuffer) throws IOException {
        return new SSLEngineResultBackend(hostSSLEngine.wrap(getByteBuffers(srcBuffers), offset, length ,getByteBuffer(dstBuffer)));
    }

    public SSLEngineResultBackend unwrap(final ByteBufferBackend srcBuffer, final ByteBufferBackend dstBuffer) throws IOException {
        return new SSLEngineResultBackend(hostSSLEngine.unwrap(getByteBuffer(srcBuffer), getByteBuffer(dstBuffer)));
    }

    public SSLEngineResultBackend unwrap(final ByteBufferBackend srcBuffer, final ByteBufferBackend[] dstBuffers) throws IOException {
        return new SSLEngineResultBackend(hostSSLEngine.unwrap(getByteBuffer(srcBuffer), getByteBuffers(dstBuffers)));
    }

    public SSLEngineResultBackend unwrap(final ByteBufferBackend srcBuffer, final ByteBufferBackend[] dstBuffers, final int offset, final int length) throws IOException {
        // offset and length pick which of the converted destination buffers the engine may fill.
        return new SSLEngineResultBackend(hostSSLEngine.unwrap(getByteBuffer(srcBuffer), getByteBuffers(dstBuffers), offset, length));
    }

    /**
     * Returns null when no task is pending; while the handshake reports NEED_TASK, the tasks must
     * be run before it can advance.
     */
    public Runnable getDelegatedTask() {
        return hostSSLEngine.getDelegatedTask();
    }

    public void closeInbound() throws IOException {
        hostSSLEngine.closeInbound();
    }

    public boolean isInboundDone() {
        return hostSSLEngine.isInboundDone();
    }

    public void closeOutbound() {
        hostSSLEngine.closeOutbound();
    }

    public boolean isOutboundDone() {
        return hostSSLEngine.isOutboundDone();
    }
    public String[] getSupportedCipherSuites() {
        return hostSSLEngine.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites() {
        return hostSSLEngine.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(final String[] suites) {
        hostSSLEngine.setEnabledCipherSuites(suites);
    }

    public String[] getSupportedProtocols() {
        return hostSSLEngine.getSupportedProtocols();
    }

    public String[] getEnabledProtocols() {
        return hostSSLEngine.getEnabledProtocols();
    }

    public void setEnabledProtocols(final String[] protocols){
        hostSSLEngine.setEnabledProtocols(protocols);
    }

    /**
     * Consecutive calls return the same SSLSessionBackend while the engine reports the same
     * session object, and a fresh wrapper once the engine switches sessions.
     */
    public SSLSessionBackend getSession() {
        final SSLSession hostSession = hostSSLEngine.getSession();
        if (hostSession == null) {
            return null;
        }

        // Reads the field into a local once, so the check and the return below use the same pair.
        final Pair lastHostSession = this.lastHostSession;
        // The comparison is by identity, so an equal but distinct session object still gets a new
        // wrapper.
        if(lastHostSession != null && lastHostSession.keyRef == hostSession){
            return (SSLSessionBackend) lastHostSession.valueRef;
        }

        SSLSessionBackend session = new SSLSessionBackend(hostSession);
        this.lastHostSession = new Pair(hostSession, session);
        return session;
    }

    public void beginHandshake() throws IOException {
        hostSSLEngine.beginHandshake();
    }

    public int getHandshakeStatus() {
        // Returns the ordinal of SSLEngineResult.HandshakeStatus, so the int follows that enum's
        // declaration order, with NOT_HANDSHAKING as 0.
        return hostSSLEngine.getHandshakeStatus().ordinal();
    }

    public void setUseClientMode(boolean mode){
        hostSSLEngine.setUseClientMode(mode);
    }

    public boolean getUseClientMode() {
        return hostSSLEngine.getUseClientMode();
    }

    public void setNeedClientAuth(boolean need) {
        hostSSLEngine.setNeedClientAuth(need);
    }

    public boolean getNeedClientAuth() {
        return hostSSLEngine.getNeedClientAuth();
    }

    public void setWantClientAuth(boolean want) {
        hostSSLEngine.setWantClientAuth(want);
    }

    public boolean getWantClientAuth() {
        return hostSSLEngine.getWantClientAuth();
    }

    public void setEnableSessionCreation(boolean flag) {
        hostSSLEngine.setEnableSessionCreation(flag);
    }

    public boolean getEnableSessionCreation() {
        return hostSSLEngine.getEnableSessionCreation();
    }

    public SSLParametersBackend getSSLParametersBackend(){
        return new SSLParametersBackend(hostSSLEngine.getSSLParameters());
    }

    /**
     * Builds a fresh SSLParameters from only these arguments and applies it to the engine in one
     * call.
     */
    public void setSSLParameters(final String[] cipherSuites,
                                 final String[] protocols,
                                 final boolean wantClientAuth,
                                 final boolean needClientAuth,
                                 final String endpointIdentificationAlgorithm,
                                 final Object algorithmConstraints) {
        final SSLParameters sslParams = new SSLParameters(cipherSuites, protocols);
        sslParams.setWantClientAuth(wantClientAuth);
        sslParams.setNeedClientAuth(needClientAuth);
        sslParams.setEndpointIdentificationAlgorithm(endpointIdentificationAlgorithm);
        // algorithmConstraints arrives untyped; anything that is not an AlgorithmConstraints
        // throws ClassCastException here, while null passes the cast.
        sslParams.setAlgorithmConstraints((AlgorithmConstraints) algorithmConstraints);
        hostSSLEngine.setSSLParameters(sslParams);
    }

    /**
     * Lets callers classify an IOException without referring to SSLException; a null argument
     * yields false.
     */
    public static boolean isSSLException(IOException e) {
        return (e instanceof SSLException);
    }
}
