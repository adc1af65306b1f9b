package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import java.security.Key;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;

/**
 * Makes the Windows mscapi keys of key pairs whose native handles the host holds.
 */
@Inaccessible
public final class RSAKeyPairGeneratorHandle {

    private static final ConstructorAccess<Key> RSA_PRIVATE_KEY_CONSTRUCTOR =
            new ConstructorAccess<Key>(BuiltInSelfTest.CRYPTO, "sun/security/mscapi/RSAPrivateKey.<init>(JJI)V");

    private RSAKeyPairGeneratorHandle() {
    }

    /**
     * A sun.security.mscapi.RSAPrivateKey over the crypto provider and key handles.
     */
    static Key newRSAPrivateKey(long hCryptProv, long hCryptKey, int keyLength) {
        return RSA_PRIVATE_KEY_CONSTRUCTOR.newInstance(hCryptProv, hCryptKey, keyLength);
    }
}
