/*
 * Answers permission checks for four socket operations: connect, accept, bind and server bind.
 * Each event override passes its own interceptor, one per network rule type, to socketEvent.
 * socketEvent turns the address and port into a "host:port" service name and returns that
 * interceptor's isAllowed answer.
 */
package valvirel.core.network;

import java.net.InetAddress;

import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.UncachedSecurityInterceptor;
import valvirel.core.trampolines.NetworkTrampoline;

public final class NetworkTrampolineImpl
    extends NetworkTrampoline
{
    //--- Instance Fields ---

    private UncachedSecurityInterceptor serverBindSecurityInterceptor;
    private UncachedSecurityInterceptor acceptSecurityInterceptor;

    private final UncachedSecurityInterceptor bindSecurityInterceptor;
    private final UncachedSecurityInterceptor connectSecurityInterceptor;


    //--- Instance Methods ---

    public NetworkTrampolineImpl() {

        // The four interceptors are built once here and reused by every later event of their kind.
        this.serverBindSecurityInterceptor = new UncachedSecurityInterceptor( RuleType.NETWORK_SERVERBIND );
        this.acceptSecurityInterceptor = new UncachedSecurityInterceptor( RuleType.NETWORK_ACCEPT );

        this.bindSecurityInterceptor = new UncachedSecurityInterceptor( RuleType.NETWORK_BIND );
        this.connectSecurityInterceptor = new UncachedSecurityInterceptor( RuleType.NETWORK_CONNECT );
    }

    @Override
    protected boolean connectEvent( InetAddress address, int port ) {

        return this.socketEvent( address, port, this.connectSecurityInterceptor );
    }

    @Override
    protected boolean acceptEvent( InetAddress address, int port ) {

        return this.socketEvent( address, port, this.acceptSecurityInterceptor );
    }

    @Override
    protected boolean bindEvent( InetAddress address, int port ) {

        return this.socketEvent( address, port, this.bindSecurityInterceptor );
    }

    @Override
    protected boolean serverBindEvent( InetAddress address, int port ) {

        return this.socketEvent( address, port, this.serverBindSecurityInterceptor );
    }


    //--- Private Methods ---

    private boolean socketEvent( InetAddress address, int port, UncachedSecurityInterceptor interceptor ) {

        final String hostAddress;

        if ( address == null ) {

            hostAddress = "0.0.0.0";
        } else {
            hostAddress = address.getHostAddress();
        }

        // IPv6 addresses keep their colon form, so the loopback on port 443 gives
        // "0:0:0:0:0:0:0:1:443"; the port is whatever follows the last colon.
        final String serviceName = hostAddress + ":" + port;
        return interceptor.isAllowed( serviceName );
    }
}
