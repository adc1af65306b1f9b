/*
 * Forwards the two static hooks of the hooked IBM hardware random-number class straight to static
 * methods of JITTRNGInHardwareBackend. Neither hook reads the tag, no instance or shared state is
 * involved, and both hooks list only the IBM 6, 7 and 8 JRE entries.
 */
package valvirel.handle.com.ibm.jit.crypto;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.host.com.ibm.jit.crypto.JITTRNGInHardwareBackend;

@Inaccessible
public class JITTRNGInHardwareHooks {
  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITTRNGInHardware.isTRNGSupportedByHardwareImpl()Z",
                 jre      = {JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static boolean isTRNGSupportedByHardwareImpl(final Tag tag, final Class<?> self) {
    // The support query answers from the backend class, with no caller check.
    return JITTRNGInHardwareBackend.isTRNGSupportedByHardwareImpl();
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITTRNGInHardware.randomImpl([BII)I",
                 jre      = {JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static int randomImpl(final Tag tag, final Class<?> self, final byte[] b, final int off, final int len) {
    // b, off and len go to the backend unchanged, and its int result is returned as is.
    return JITTRNGInHardwareBackend.randomImpl(b,off,len);
  }
}
