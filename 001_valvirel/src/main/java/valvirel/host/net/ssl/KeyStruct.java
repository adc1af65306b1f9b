package valvirel.host.net.ssl;

import sylara.unsafe.Inaccessible;

/**
 * A key as it crosses from the Guest to the Host: its type code, algorithm and encoded bytes.
 * Type codes (read by {@link HostSerialUtils#toKey(KeyStruct)}): 1 is a public key in X.509
 * encoding, 2 a private key in PKCS#8, 3 raw secret-key bytes.
 */
@Inaccessible
public class KeyStruct {
    public static final int PUBLIC_KEY = 1;
    public static final int PRIVATE_KEY = 2;
    public static final int SECRET_KEY = 3;

    public final int type;
    public final String algorithm;
    public final byte[] encoded;

    public KeyStruct(int type, String algorithm, byte[] encoded) {
        this.type      = type;
        this.algorithm = algorithm;
        this.encoded   = encoded;
    }
}
