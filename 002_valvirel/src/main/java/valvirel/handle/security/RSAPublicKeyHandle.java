/*
 * Hooks for the native methods of the Windows mscapi RSAPublicKey, each forwarding to an
 * RSAPublicKeyBackend. The backend is created lazily per Tag and cached in tag.reference. The
 * publicKey argument passed to each hook is not read; only the handle or blob argument reaches the
 * backend.
 */
package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import java.security.Key;
import java.security.KeyException;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.security.RSAPublicKeyBackend;

@Inaccessible
public final class RSAPublicKeyHandle {

    /**
     * Double-checked creation as in KeyStoreHandle. A KeyException from newBackend is not wrapped;
     * it propagates directly to the hook's caller, which declares it.
     */
    private static RSAPublicKeyBackend getBackend(Tag tag) throws KeyException {
        if (tag.reference != null) {
            return (RSAPublicKeyBackend) tag.reference;
        }

        synchronized (tag) {
            if (tag.reference == null) {
                tag.reference = RSAPublicKeyBackend.newBackend();
            }

            return (RSAPublicKeyBackend) tag.reference;
        }
    }

    /**
     * The handle value goes to the backend unchanged, and any KeyException from the backend passes
     * straight through.
     */
    @MethodHookFor(method = "sun/security/mscapi/RSAPublicKey.getPublicKeyBlob(J)[B", override = false,
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static byte[] RSAKeyPublicKey_getPublicKeyBlob(Tag tag, Key publicKey, long hCryptKey) throws KeyException {
        RSAPublicKeyBackend publicKeyBackend = getBackend(tag);

        return publicKeyBackend.getPublicKeyBlob(hCryptKey);
    }

    /**
     * The blob argument goes to the backend unchanged; the publicKey argument is not passed on.
     */
    @MethodHookFor(method = "sun/security/mscapi/RSAPublicKey.getExponent([B)[B", override = false,
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static byte[] RSAKeyPublicKey_getExponent(Tag tag, Key publicKey, byte[] blob) throws KeyException {
        RSAPublicKeyBackend publicKeyBackend = getBackend(tag);

        return publicKeyBackend.getExponent(blob);
    }

    @MethodHookFor(method = "sun/security/mscapi/RSAPublicKey.getModulus([B)[B", override = false,
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static byte[] RSAKeyPublicKey_getModulus(Tag tag, Key publicKey, byte[] blob) throws KeyException {
        RSAPublicKeyBackend publicKeyBackend = getBackend(tag);

        return publicKeyBackend.getModulus(blob);
    }

}
