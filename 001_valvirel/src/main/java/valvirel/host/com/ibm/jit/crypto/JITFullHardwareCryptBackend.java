/*
 * Wraps a com/ibm/jit/crypto/JITFullHardwareCrypt object and forwards cipher, init and size
 * queries to it through handles that the static initializer resolves from descriptor strings.
 * Instances come only from getCrypto, which calls the target's static getCrypto with a null
 * receiver and wraps the result, or returns null when the target yields null, so callers must
 * check before use. isSupportedByHardware is also static and needs no instance. The void methods
 * call invoke and ignore its result, the int getters use invokeInt, and getIV casts the returned
 * object to byte[].
 */
package valvirel.host.com.ibm.jit.crypto;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class JITFullHardwareCryptBackend {

    private static final MethodAccess CIPHER_1;
    private static final MethodAccess CIPHER_2;
    private static final MethodAccess INIT_1;
    private static final MethodAccess INIT_2;
    private static final MethodAccess INIT_3;
    private static final MethodAccess IS_SUPPORTED_BY_HARDWARE;
    private static final MethodAccess GET_BLOCK_SIZE;
    private static final MethodAccess GET_IV;
    private static final MethodAccess GET_IV_SIZE;
    private static final MethodAccess GET_KEY_SIZE;
    private static final MethodAccess GET_CRYPTO;

    static {
        CIPHER_1 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.cipher([BII)V");
        // This overload adds an output buffer and an aux byte[], each with an offset, to the
        // in-place first one. Each descriptor must stay in step with its own argument list.
        CIPHER_2 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.cipher([BII[BI[BI)V");
        // The three init overloads differ only by descriptor: (Z[B) takes direction and key,
        // (Z[B[B) adds an IV, and (Z[B[BI) adds an int length. Each wrapper below passes exactly
        // these arguments in that order.
        INIT_1 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.init(Z[B)V");
        INIT_2 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.init(Z[B[B)V");
        INIT_3 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.init(Z[B[BI)V");
        // Resolves a static target method, so isSupportedByHardware invokes it with a null
        // receiver.
        IS_SUPPORTED_BY_HARDWARE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.isSupportedByHardware(Ljava/lang/String;Ljava/lang/String;)Z");
        GET_BLOCK_SIZE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.getBlockSize()I");
        GET_IV = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.getIV()[B");
        GET_IV_SIZE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.getIVSize()I");
        GET_KEY_SIZE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.getKeySize()I");
        // The descriptor returns the target class itself, and the factory below wraps that
        // returned object.
        GET_CRYPTO = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareCrypt.getCrypto(Ljava/lang/String;Ljava/lang/String;I)Lcom/ibm/jit/crypto/JITFullHardwareCrypt;");
    }

    /**
     * Receiver for every instance handle. It is never null, because getCrypto wraps only non-null
     * results.
     */
    private Object jitFullHardwareCrypt;

    private JITFullHardwareCryptBackend(final Object jitFullHardwareCrypt) {
        this.jitFullHardwareCrypt = jitFullHardwareCrypt;
    }

    public void cipher(final byte data[], final int offset, final int len) {
        CIPHER_1.invoke(jitFullHardwareCrypt, data, offset, len);
    }

    public void cipher(final byte in[], final int inOffset, final int inLen, final byte out[], final int outOffset, final byte aux[], final int auxOffset) {
        // Arguments go in the order of ([BII[BI[BI)V: input range, output array and offset, then
        // the aux array and its offset.
        CIPHER_2.invoke(jitFullHardwareCrypt, in, inOffset, inLen, out, outOffset, aux, auxOffset);
    }

    public void init(final boolean enc, final byte key[]) {
        INIT_1.invoke(jitFullHardwareCrypt, enc, key);
    }

    public void init(final boolean enc, final byte key[], final byte iv[]) {
        INIT_2.invoke(jitFullHardwareCrypt, enc, key, iv);
    }

    public void init(final boolean enc, final byte key[], final byte iv[], final int length) {
        INIT_3.invoke(jitFullHardwareCrypt, enc, key, iv, length);
    }

    public static boolean isSupportedByHardware(final String algorithm, final String encrypt) {
        return IS_SUPPORTED_BY_HARDWARE.invokeBoolean(null, algorithm, encrypt);
    }

    public int getBlockSize() {
        return GET_BLOCK_SIZE.invokeInt(jitFullHardwareCrypt);
    }

    public byte[] getIV() {
        // The cast expects the handle to return the target's byte[]. A null result passes through
        // the cast as null.
        return (byte[]) GET_IV.invoke(jitFullHardwareCrypt);
    }

    public int getIVSize() {
        return GET_IV_SIZE.invokeInt(jitFullHardwareCrypt);
    }

    public int getKeySize() {
        return GET_KEY_SIZE.invokeInt(jitFullHardwareCrypt);
    }

    public static JITFullHardwareCryptBackend getCrypto(final String algorithm, final String type, final int cryptoSelect) {

        // The two Strings fill the descriptor's String slots in order, and cryptoSelect fills its
        // trailing I.
        Object o = GET_CRYPTO.invoke(null, algorithm, type, cryptoSelect);

        if (o != null) {
            return new JITFullHardwareCryptBackend(o);
        } else {
            return null;
        }

    }

}
