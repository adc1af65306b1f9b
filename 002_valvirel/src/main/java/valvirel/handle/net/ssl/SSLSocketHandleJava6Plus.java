/*
 * Socket handle subclass that SSLSocketHandle's static initializer selects on Java 6+ JREs; it
 * adds the SSLParameters accessors of the newer SSLSocket API, and all other behavior is
 * inherited.
 */
package valvirel.handle.net.ssl;

import sylara.unsafe.Inaccessible;

import java.io.IOException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.host.net.ssl.SSLSocketBackend;

@Inaccessible
public class SSLSocketHandleJava6Plus extends SSLSocketHandle {
    /**
     * Has the same two-argument signature as the parent, matching the constructor descriptor used
     * for creation.
     */
    SSLSocketHandleJava6Plus(final SSLSocketBackend rt,
                             final SSLContext context) throws IOException {
        super(rt, context);
    }


    public SSLParameters getSSLParameters() {
        BuiltInSelfTest.CRYPTO.failIfEnabled("not done yet");
        return null;
    }

    public void setSSLParameters(SSLParameters p) {
        BuiltInSelfTest.CRYPTO.failIfEnabled("not done yet ");
    }

}
