/*
 * Wraps a com/ibm/jit/crypto/JITFullHardwareDigest object and forwards hashing calls to it through
 * handles resolved once from descriptor strings. getDigest calls the target's static getCrypto
 * with the type string and wraps a non-null result, returning null otherwise.
 * isSupportedByHardware is the other static entry point. Instance methods pass the wrapped object
 * as receiver, and the two byte[] getters cast whatever their handle returns.
 */
package valvirel.host.com.ibm.jit.crypto;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class JITFullHardwareDigestBackend {

    private static final MethodAccess DIGEST_FINAL;
    private static final MethodAccess UPDATE;
    private static final MethodAccess INIT;
    private static final MethodAccess IS_SUPPORTED_BY_HARDWARE;
    private static final MethodAccess GET_IV;
    private static final MethodAccess GET_STATE;
    private static final MethodAccess GET_IV_SIZE;
    private static final MethodAccess GET_DIGEST;

    static {
        // J in ([BIIJ)V is the long lengthInBits, passed last after the array, offset and length.
        DIGEST_FINAL = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.digestFinal([BIIJ)V");
        UPDATE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.update([BII)V");
        INIT = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.init([B)V");
        IS_SUPPORTED_BY_HARDWARE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.isSupportedByHardware(Ljava/lang/String;)Z");
        GET_IV = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.getIV([BI)[B");
        GET_STATE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.getState([BII)[B");
        GET_IV_SIZE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.getIVSize()I");
        // The Java factory is named getDigest, but it resolves the target's method getCrypto,
        // which takes a single String.
        GET_DIGEST = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITFullHardwareDigest.getCrypto(Ljava/lang/String;)Lcom/ibm/jit/crypto/JITFullHardwareDigest;");
    }

    /**
     * Receiver for every instance handle. Only the private constructor sets it, from getDigest,
     * which wraps only non-null objects.
     */
    private Object jITFullHardwareDigest;

    private JITFullHardwareDigestBackend(final Object jITFullHardwareDigest) {
        this.jITFullHardwareDigest = jITFullHardwareDigest;
    }

    public void digestFinal(final byte intermediateHash[], final int offset, final int length, final long lengthInBits) {
        DIGEST_FINAL.invoke(jITFullHardwareDigest, intermediateHash, offset, length, lengthInBits);
    }

    public void update(final byte data[], final int offset, final int len) {
        UPDATE.invoke(jITFullHardwareDigest, data, offset, len);
    }

    public void init(final byte iv[]) {
        INIT.invoke(jITFullHardwareDigest, iv);
    }

    public static boolean isSupportedByHardware(final String algorithm) {
        // Resolves a static target method, so the receiver is null and no wrapper is needed.
        return IS_SUPPORTED_BY_HARDWARE.invokeBoolean(null, algorithm);
    }

    public byte[] getIV(final byte intermediateHash[], final int size) {

        // Argument order intermediateHash, size matches ([BI)[B, and a null return passes through
        // the cast as null.
        return (byte[]) GET_IV.invoke(jITFullHardwareDigest, intermediateHash, size);
    }

    public byte[] getState(final byte iv[], final int ivOffset, final int digestLength) {

        // Argument order iv, ivOffset, digestLength matches ([BII)[B.
        return (byte[]) GET_STATE.invoke(jITFullHardwareDigest, iv, ivOffset, digestLength);
    }

    public int getIVSize() {

        return GET_IV_SIZE.invokeInt(jITFullHardwareDigest);
    }

    public static JITFullHardwareDigestBackend getDigest(final String type) {

        Object o = GET_DIGEST.invoke(null, type);

        if (o != null) {
            return new JITFullHardwareDigestBackend(o);
        } else {
            return null;
        }

    }

}
