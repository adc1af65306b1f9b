/*
 * Carries cipher suites, protocols and client-auth flags as plain fields and turns them into a
 * host SSLParameters. A Builder collects the values, or copies them from an existing
 * SSLParameters. fromStruct builds the host object and writes the two client-auth flags straight
 * into its fields through FieldAccess handles, which are chosen once when the class loads.
 */
package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

import javax.net.ssl.SSLParameters;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.FieldAccess;

@Inaccessible
public class SSLParametersStruct {
    private static FieldAccess NEED_CLIENT_AUTH_FIELD;
    private static FieldAccess WANT_CLIENT_AUTH_FIELD;

    static {
        // The field names differ on IBM hosts, so the handles are bound to the set of names that
        // matches the running JRE.
        if(JREInfo.getHostInfo().isIBM()) {
            NEED_CLIENT_AUTH_FIELD = new FieldAccess(BuiltInSelfTest.REFLECTION, "javax/net/ssl/SSLParameters.d");
            WANT_CLIENT_AUTH_FIELD = new FieldAccess(BuiltInSelfTest.REFLECTION, "javax/net/ssl/SSLParameters.c");
        } else {
            NEED_CLIENT_AUTH_FIELD = new FieldAccess(BuiltInSelfTest.REFLECTION, "javax/net/ssl/SSLParameters.needClientAuth");
            WANT_CLIENT_AUTH_FIELD = new FieldAccess(BuiltInSelfTest.REFLECTION, "javax/net/ssl/SSLParameters.wantClientAuth");
        }
    }

    public String[] cipherSuites;
    public String[] protocols;
    public boolean wantClientAuth;
    public boolean needClientAuth;

    private SSLParametersStruct(String[] cipherSuites, String[] protocols, boolean wantClientAuth, boolean needClientAuth) {
        this.cipherSuites   =  cipherSuites;
        this.protocols      =  protocols;
        this.wantClientAuth =  wantClientAuth;
        this.needClientAuth =  needClientAuth;
    }

    public static SSLParameters fromStruct(final SSLParametersStruct builder) {
        // The constructor takes only suites and protocols; a null builder throws
        // NullPointerException here.
        SSLParameters parameters    =  new SSLParameters(builder.cipherSuites, builder.protocols);

        // Writing the fields directly keeps both flags exactly as given, whereas each public
        // setter resets the other flag.
        NEED_CLIENT_AUTH_FIELD.setBoolean(parameters, builder.needClientAuth);
        WANT_CLIENT_AUTH_FIELD.setBoolean(parameters, builder.wantClientAuth);
        return parameters;
    }

    public static class Builder{
        private String[] cipherSuites;
        private String[] protocols;
        private boolean wantClientAuth;
        private boolean needClientAuth;


        public Builder addCipherSuites(String[] cipherSuites) {
            this.cipherSuites =  cipherSuites;
            return this;
        }

        public Builder addProtocols(String[] protocols) {
            this.protocols  =  protocols;
            return this;
        }

        public Builder setWantClientAuth(boolean wantClientAuth) {
            this.wantClientAuth  =  wantClientAuth;
            return this;
        }

        public Builder setNeedClientAuth(boolean needClientAuth) {
            this.needClientAuth  =  needClientAuth;
            return this;
        }

        public SSLParametersStruct build() {
            return new SSLParametersStruct(cipherSuites, protocols, wantClientAuth, needClientAuth);
        }

        /**
         * Ignores any values already set on this Builder and copies all four from the given
         * parameters.
         */
        public SSLParametersStruct fromSSLParameters(final SSLParameters parameters) {
            return new SSLParametersStruct(
                    parameters.getCipherSuites(),
                    parameters.getProtocols(),
                    parameters.getWantClientAuth(),
                    parameters.getNeedClientAuth()
            );
        }
    }
}
