/*
 * Read-only view of a host SSLParameters: each getter returns the host object's value directly,
 * with no conversion.
 */
package valvirel.host.net.ssl;

import java.security.AlgorithmConstraints;

import javax.net.ssl.SSLParameters;

public class SSLParametersBackend {
    private final SSLParameters hostSSLParameters;

    public  SSLParametersBackend(SSLParameters sslParameters) {
        hostSSLParameters = sslParameters;
    }

    public String[] getCipherSuites() {
        return hostSSLParameters.getCipherSuites();
    }

    public String[] getProtocols() {
        return hostSSLParameters.getProtocols();
    }

    public boolean getWantClientAuth() {
        return hostSSLParameters.getWantClientAuth();
    }

    public boolean getNeedClientAuth() {
        return hostSSLParameters.getNeedClientAuth();
    }

    public String getEndpointIdentificationAlgorithm() {
        return hostSSLParameters.getEndpointIdentificationAlgorithm();
    }

    /**
     * Unlike the other getters, this returns a host security type rather than strings or flags.
     */
    public  AlgorithmConstraints getAlgorithmConstraints() {
        return hostSSLParameters.getAlgorithmConstraints();
    }
}
