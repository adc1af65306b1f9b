/*
 * Exposes a host SSLEngineResult as plain ints: the status and handshake status as enum ordinals,
 * for example Status.OK as 2, plus the counts of bytes consumed and produced.
 */
package valvirel.host.net.ssl;

import javax.net.ssl.SSLEngineResult;

public class SSLEngineResultBackend {
    private final javax.net.ssl.SSLEngineResult hostSSLEngineResult;

    public SSLEngineResultBackend(SSLEngineResult sslEngineResult) {
        hostSSLEngineResult = sslEngineResult;
    }

    public final int getStatus(){
        return hostSSLEngineResult.getStatus().ordinal();
    }

    public final int getHandshakeStatus(){
        return hostSSLEngineResult.getHandshakeStatus().ordinal();
    }

    public final int bytesConsumed(){
        return hostSSLEngineResult.bytesConsumed();
    }

    public final int bytesProduced(){
        return hostSSLEngineResult.bytesProduced();
    }
}
