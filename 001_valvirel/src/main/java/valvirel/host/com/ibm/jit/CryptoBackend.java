package valvirel.host.com.ibm.jit;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.utils.ConstructorAccess;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;

/**
 * Wraps one host hardware AES object and forwards each call to it through reflective handles
 * resolved by descriptor string.
 */
@Inaccessible
public class CryptoBackend {
    /**
     * Each descriptor must match the host signature exactly; the invoke calls pass arguments in
     * the same order.
     */
    private static final MethodAccess EXPAND_AES_KEY_IN_HARDWARE_JAVA7 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/Crypto.expandAESKeyInHardware([B[II)Z");
    private static final MethodAccess DO_AES_IN_HARDWARE_JAVA7 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/Crypto.doAESInHardware([BII[BI[IIZ)Z");
    private static final MethodAccess IS_AES_SUPPORTED_BY_HARDWARE_JAVA7 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/Crypto.isAESSupportedByHardware()Z");
    private static final ConstructorAccess CONSTRUCTOR_JAVA7 = new ConstructorAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/Crypto.<init>()V");
    private static final FieldAccess CRYPTO_FIELD_JAVA7 = new FieldAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/Crypto.crypto");
    private static final MethodAccess EXPAND_AES_KEY_IN_HARDWARE_JAVA8 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.expandAESKeyInHardware([B[II)Z");
    private static final MethodAccess DO_AES_IN_HARDWARE_JAVA8 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.doAESInHardware([BII[BI[IIZ)Z");
    private static final MethodAccess IS_AES_SUPPORTED_BY_HARDWARE_JAVA8 = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.isAESSupportedByHardware()Z");
    private static final ConstructorAccess CONSTRUCTOR_JAVA8 = new ConstructorAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.<init>()V");
    private static final FieldAccess CRYPTO_FIELD_JAVA8 = new FieldAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITAESCryptInHardware.crypto");

    /**
     * Receiver for every call. newCrypto builds it from the class for the host version, and each
     * method picks the handle for that same version.
     */
    private Object crypto;

    /**
     * Private, so newCrypto is the only way to get an instance.
     */
    private CryptoBackend(Object crypto) {
        this.crypto = crypto;
    }

    // Java 7 hosts expose the hardware AES helpers on com.ibm.jit.Crypto, later hosts on JITAESCryptInHardware.
    public boolean expandAESKeyInHardware(byte[] key, int[] expandedKey, int isDecrypt) {
        if (JREInfo.getHostInfo().isJava7()) {
            return EXPAND_AES_KEY_IN_HARDWARE_JAVA7.invokeBoolean(crypto, key, expandedKey, isDecrypt);
        } else {
            return EXPAND_AES_KEY_IN_HARDWARE_JAVA8.invokeBoolean(crypto, key, expandedKey, isDecrypt);
        }
    }

    /**
     * Arguments pass through unchanged in descriptor order ([BII[BI[IIZ), and the host's boolean
     * comes back as is.
     */
    public boolean doAESInHardware(byte[] input, int inLen, int count, byte[] output, int option, int[] expandedKey, int rounds, boolean encrypt) {
        if (JREInfo.getHostInfo().isJava7()) {
            return DO_AES_IN_HARDWARE_JAVA7.invokeBoolean(crypto, input, inLen, count, output, option, expandedKey, rounds, encrypt);
        } else {
            return DO_AES_IN_HARDWARE_JAVA8.invokeBoolean(crypto, input, inLen, count, output, option, expandedKey, rounds, encrypt);
        }
    }

    public boolean isAESSupportedByHardware() {
        if (JREInfo.getHostInfo().isJava7()) {
            return IS_AES_SUPPORTED_BY_HARDWARE_JAVA7.invokeBoolean(crypto);
        } else {
            return IS_AES_SUPPORTED_BY_HARDWARE_JAVA8.invokeBoolean(crypto);
        }
    }

    /**
     * Builds a new host object on every call; nothing is cached.
     */
    public static CryptoBackend newCrypto() {
        if (JREInfo.getHostInfo().isJava7()) {
            return new CryptoBackend(CONSTRUCTOR_JAVA7.newInstance());
        } else {
            return new CryptoBackend(CONSTRUCTOR_JAVA8.newInstance());
        }
    }
}
