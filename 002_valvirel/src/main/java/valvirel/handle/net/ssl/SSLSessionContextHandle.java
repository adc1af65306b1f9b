/*
 * Adapts an SSLSessionContextBackend to the SSLSessionContext interface. Cache size and timeout
 * settings are delegated directly. getSession wraps a backend session in an SSLSessionHandle and
 * remembers the most recent pair in the backend's lastGuestSession field, so repeated lookups of
 * the same session return the same handle and, with it, the same stored values.
 */
package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import valvirel.core.cache.Pair;
import valvirel.host.net.ssl.SSLSessionBackend;
import valvirel.host.net.ssl.SSLSessionContextBackend;

@Inaccessible
public class SSLSessionContextHandle implements SSLSessionContext {

    private final SSLSessionContextBackend backend;

    SSLSessionContextHandle(SSLSessionContextBackend backend) {
        this.backend = backend;
    }

    @Override
    public int getSessionCacheSize() {
        return backend.getSessionCacheSize();
    }

    @Override
    public int getSessionTimeout() {
        return backend.getSessionTimeout();
    }

    @Override
    public void setSessionCacheSize(int size) {
        backend.setSessionCacheSize(size);
    }

    @Override
    public void setSessionTimeout(int seconds) {
        backend.setSessionTimeout(seconds);
    }

    @Override
    public Enumeration<byte[]> getIds() {
        // The backend's array of ids is turned into an Enumeration in which each element is one
        // session id as a byte array.
        return Collections.enumeration(Arrays.asList(backend.getIds()));
    }

    @Override
    public SSLSession getSession(byte[] sessionId) {
        SSLSessionBackend sessionBackend = backend.getSession(sessionId);
        if (sessionBackend == null) {
            return null;
        }

        // reuse the handle of the most recently wrapped session
        {
            Pair value = backend.lastGuestSession;
            // The match is by identity, and only one pair is kept, so looking up sessions A, B and
            // then A again builds a new handle for the second A, and values put on the first A
            // handle are not visible through it.
            if (value != null && value.keyRef == sessionBackend) {
                return (SSLSession)value.valueRef;
            }
        }

        SSLSessionHandle session = new SSLSessionHandle(sessionBackend, this);
        backend.lastGuestSession = new Pair(sessionBackend, session);
        return session;
    }



}
