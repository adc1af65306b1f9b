/*
 * Hooks for the native methods of the Windows sun.security.mscapi KeyStore, each forwarding its
 * arguments to a KeyStoreBackend. The backend is created lazily, once per Tag, and cached in
 * tag.reference. It is chosen by the runtime class name of the KeyStoreSpi. A RuntimeException
 * while obtaining the backend is turned into the checked exception the hooked method declares.
 * storePrivateKey also converts the backend's opaque result into a Key through
 * RSAKeyPairGeneratorHandle.
 */
package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.CertificateException;
import java.util.Collection;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.ConstructorAccess;
import valvirel.host.security.KeyBackend;
import valvirel.host.security.KeyStoreBackend;

@Inaccessible
public final class KeyStoreHandle {

    /**
     * Handles to the cause-taking exception constructors, tied to BuiltInSelfTest.CRYPTO;
     * isSupported decides whether newInstance can be used.
     */
    private static final ConstructorAccess<KeyStoreException> KEY_STORE_EXCEPTION_CONSTRUCTOR =
            new ConstructorAccess<KeyStoreException>(BuiltInSelfTest.CRYPTO, "java/security/KeyStoreException.<init>(Ljava/lang/Throwable;)V");

    private static final ConstructorAccess<InvalidKeyException> INVALID_KEY_EXCEPTION_CONSTRUCTOR =
            new ConstructorAccess<InvalidKeyException>(BuiltInSelfTest.CRYPTO, "java/security/InvalidKeyException.<init>(Ljava/lang/Throwable;)V");

    /**
     * When the cause-taking constructor is supported, the original throwable becomes the cause.
     * Otherwise only its message is copied, so the cause is lost and the message may be null.
     */
    static KeyStoreException getKeyStoreException(Throwable e) {
        if (KEY_STORE_EXCEPTION_CONSTRUCTOR.isSupported()) {
            return KEY_STORE_EXCEPTION_CONSTRUCTOR.newInstance(e);
        }

        return new KeyStoreException(e.getMessage());
    }

    private static InvalidKeyException getInvalidKeyException(Throwable e) {
        if (INVALID_KEY_EXCEPTION_CONSTRUCTOR.isSupported()) {
            return INVALID_KEY_EXCEPTION_CONSTRUCTOR.newInstance(e);
        }

        return new InvalidKeyException(e.getMessage());
    }

    /**
     * The unsynchronized read gives a quick path once the backend exists. The recheck under the
     * tag's lock keeps two threads that both saw null from each storing a new backend.
     */
    private static KeyStoreBackend getBackend(Tag tag, KeyStoreSpi keyStore) {
        if (tag.reference != null) {
            return (KeyStoreBackend) tag.reference;
        }

        synchronized (tag) {
            if (tag.reference == null) {
                // The backend is picked by the concrete KeyStoreSpi class name, and any
                // RuntimeException from newBackend reaches the hook's catch block.
                tag.reference = KeyStoreBackend.newBackend(keyStore.getClass().getName());
            }

            return (KeyStoreBackend) tag.reference;
        }
    }

    @MethodHookFor(method = "sun/security/mscapi/KeyStore.loadKeysOrCertificateChains(Ljava/lang/String;Ljava/util/Collection;)V",
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static void RSAKeyPublicKey_loadKeysOrCertificateChains(Tag tag, KeyStoreSpi keyStore, String certArea, Collection entries) throws KeyStoreException {
        // The collection is not used; loading is left to the backend.
        RSAKeyPublicKey_loadKeysOrCertificateChains(tag, keyStore, certArea);
    }

    @MethodHookFor(method = "sun/security/mscapi/KeyStore.loadKeysOrCertificateChains(Ljava/lang/String;)V",
            jre = JREInfo.ORACLE_8,
            os = OSInfo.WINDOWS)
    public static void RSAKeyPublicKey_loadKeysOrCertificateChains(Tag tag, KeyStoreSpi keyStore, String certSubject) throws KeyStoreException {
        KeyStoreBackend backend;

        // Only failures while getting the backend are converted; exceptions from the backend call
        // below propagate as thrown.
        try {
            backend = getBackend(tag, keyStore);
        } catch (RuntimeException e) {
            throw getKeyStoreException(e);
        }

        backend.loadKeysOrCertificateChains(certSubject);
    }

    @MethodHookFor(method = "sun/security/mscapi/KeyStore.storeCertificate(Ljava/lang/String;Ljava/lang/String;[BIJJ)V", override = false,
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static void KeyStore_storeCertificate(Tag tag, KeyStoreSpi keyStore, String context, String subject, byte[] encoded, int dwKeySpec, long hCryptProv, long hCryptKey) throws CertificateException, KeyStoreException {
        KeyStoreBackend backend;

        try {
            backend = getBackend(tag, keyStore);
        } catch (RuntimeException e) {
            // A RuntimeException here becomes a KeyStoreException, which the hook declares
            // alongside CertificateException.
            throw getKeyStoreException(e);
        }

        backend.storeCertificate(context, subject, encoded, dwKeySpec, hCryptProv, hCryptKey);
    }

    @MethodHookFor(method = "sun/security/mscapi/KeyStore.removeCertificate(Ljava/lang/String;Ljava/lang/String;[BI)V", override = false,
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static void KeyStore_removeCertificate(Tag tag, KeyStoreSpi keyStore, String certArea, String subject, byte[] encoded, int certType) throws CertificateException, KeyStoreException {
        KeyStoreBackend backend;

        try {
            backend = getBackend(tag, keyStore);
        } catch (RuntimeException e) {
            throw getKeyStoreException(e);
        }

        backend.removeCertificate(certArea, subject, encoded, certType);
    }

    @MethodHookFor(method = "sun/security/mscapi/KeyStore.destroyKeyContainer(Ljava/lang/String;)V", override = false,
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static void KeyStore_destroyKeyContainer(Tag tag, KeyStoreSpi keyStore, String containerName) throws CertificateException, KeyStoreException {
        KeyStoreBackend backend;

        try {
            backend = getBackend(tag, keyStore);
        } catch (RuntimeException e) {
            throw getKeyStoreException(e);
        }

        backend.destroyKeyContainer(containerName);
    }

    @MethodHookFor(method = "sun/security/mscapi/KeyStore.generatePrivateKeyBlob(I[B[B[B[B[B[B[B[B)[B", override = false,
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static byte[] KeyStore_generatePrivateKeyBlob(Tag tag, KeyStoreSpi keyStore, int paramInt, byte[] data1, byte[] data2, byte[] data3, byte[] data4, byte[] data5, byte[] data6, byte[] data7, byte[] data8) throws InvalidKeyException {
        // This hook declares only InvalidKeyException, so backend-creation failures are converted
        // to that type instead.
        KeyStoreBackend backend;

        try {
            backend = getBackend(tag, keyStore);
        } catch (RuntimeException e) {
            throw getInvalidKeyException(e);
        }

        return backend.generatePrivateKeyBlob(paramInt, data1, data2, data3, data4, data5, data6, data7, data8);
    }

    @MethodHookFor(method = "sun/security/mscapi/KeyStore.storePrivateKey([BLjava/lang/String;I)Lsun/security/mscapi/RSAPrivateKey;", override = false,
            jre = {JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8},
            os = OSInfo.WINDOWS)
    public static Key KeyStore_storePrivateKey(Tag tag, KeyStoreSpi keyStore, byte[] blob, String containerName, int dwFlags) throws KeyStoreException {
        KeyStoreBackend backend;

        try {
            backend = getBackend(tag, keyStore);
        } catch (RuntimeException e) {
            throw getKeyStoreException(e);
        }

        // The backend returns an untyped object; KeyBackend reads its provider handle, key handle
        // and key length from it, and those three values build the returned key.
        Object rsaPrivateKey = backend.storePrivateKey(blob, containerName, dwFlags);

        try {
            return RSAKeyPairGeneratorHandle.newRSAPrivateKey(KeyBackend.getHCryptProv(rsaPrivateKey), KeyBackend.getHCryptKey(rsaPrivateKey), KeyBackend.getKeyLength(rsaPrivateKey));
        } catch (KeyException e) {
            throw getKeyStoreException(e);
        }
    }
}
