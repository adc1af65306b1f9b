/*
 * Wraps one instance of com/ibm/jit/crypto/JITAESCryptInHardware and reaches its constructor and
 * methods through handles that the static initializer resolves once from JVM descriptor strings.
 * newCrypto builds the target through the constructor handle and wraps it. Each instance method
 * then forwards its arguments unchanged, with the wrapped object as receiver, and returns the
 * boolean that the target's descriptor declares (Z).
 */
package valvirel.host.com.ibm.jit.crypto;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class JITAESCryptInHardwareBackend {

    private static final MethodAccess EXPAND_AES_KEY_IN_HARDWARE;
    private static final MethodAccess DO_AES_IN_HARDWARE;
    private static final MethodAccess IS_AES_SUPPORTED_BY_HARDWARE_IMPL;
    private static final ConstructorAccess CONSTRUCTOR;
    @SuppressWarnings("unused")
    private static final FieldAccess CRYPTO_FIELD;

    static {
        // The descriptor ([B[II)Z reads as byte[], int[], int returning boolean, and its order
        // must match the arguments passed in expandAESKeyInHardware.
        EXPAND_AES_KEY_IN_HARDWARE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.expandAESKeyInHardware([B[II)Z");
        // In ([BII[BI[IIZ)Z the slots are input array, offset, length, output array, offset,
        // expanded key, key length and direction flag, the same order doAESInHardware passes them.
        DO_AES_IN_HARDWARE = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.doAESInHardware([BII[BI[IIZ)Z");
        IS_AES_SUPPORTED_BY_HARDWARE_IMPL = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.isAESSupportedByHardwareImpl()Z");
        CONSTRUCTOR = new ConstructorAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.<init>()V");
        CRYPTO_FIELD = new FieldAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.crypto");
    }

    /**
     * Receiver for every instance handle call. Only the private constructor sets it, so instances
     * come from newCrypto.
     */
    private Object jitAESCryptInHardware;

    private JITAESCryptInHardwareBackend(final Object jitAESCryptInHardware) {
        this.jitAESCryptInHardware = jitAESCryptInHardware;
    }


    public boolean expandAESKeyInHardware(final byte cipherKey[], final int expandedKey[], final int keyLength) {

        return EXPAND_AES_KEY_IN_HARDWARE.invokeBoolean(jitAESCryptInHardware, cipherKey, expandedKey, keyLength);
    }

    public boolean doAESInHardware(final byte in[], final int inOffset, final int len, final byte out[], final int outOffset, final int expandedKey[], final int keyLength, final boolean enc) {

        return DO_AES_IN_HARDWARE.invokeBoolean(jitAESCryptInHardware, in, inOffset, len, out, outOffset, expandedKey, keyLength, enc);
    }

    public boolean isAESSupportedByHardwareImpl() {

        return IS_AES_SUPPORTED_BY_HARDWARE_IMPL.invokeBoolean(jitAESCryptInHardware);
    }

    public static JITAESCryptInHardwareBackend newCrypto() {

        // CONSTRUCTOR resolves the no-argument <init>()V, so newInstance is called with no
        // arguments.
        return new JITAESCryptInHardwareBackend(CONSTRUCTOR.newInstance());
    }

}
