/*
 * Exposes two static methods of com/ibm/jit/crypto/JITTRNGInHardware through handles resolved once
 * in the static initializer. Both are invoked with a null receiver, because no target instance is
 * held.
 */
package valvirel.host.com.ibm.jit.crypto;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.utils.MethodAccess;

@Inaccessible
public class JITTRNGInHardwareBackend {

    private static final MethodAccess IS_TRNG_SUPPORTED_BY_HARDWARE_IMPL;
    private static final MethodAccess RANDOM_IMPL;

    static {
        IS_TRNG_SUPPORTED_BY_HARDWARE_IMPL = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITTRNGInHardware.isTRNGSupportedByHardwareImpl()Z");
        RANDOM_IMPL = new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/crypto/JITTRNGInHardware.randomImpl([BII)I");
    }

    public static boolean isTRNGSupportedByHardwareImpl() {
        return IS_TRNG_SUPPORTED_BY_HARDWARE_IMPL.invokeBoolean(null);
    }

    public static int randomImpl(final byte buffer[], final int byteCount, final int iOffset) {
        return RANDOM_IMPL.invokeInt(null, buffer, byteCount, iOffset);
    }

}
