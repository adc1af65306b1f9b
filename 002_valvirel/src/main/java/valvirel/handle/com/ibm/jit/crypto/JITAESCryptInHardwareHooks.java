/*
 * Redirects the native-backed methods of the hooked AES hardware class to a
 * JITAESCryptInHardwareBackend. The class-initializer hook creates one instance, stores it both in
 * the hooked class's static crypto field and in the local crypto field, and attaches a fresh
 * backend to that instance's tag. Each instance hook then reads the backend back from the tag it
 * is handed, so the initializer hook must run before any of them. getCrypto hands out that single
 * instance only to callers whose class loader is the bootstrap or extension loader.
 */
package valvirel.handle.com.ibm.jit.crypto;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.FieldAccess;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.lang.SunReflectionHandle;
import valvirel.host.com.ibm.jit.crypto.JITAESCryptInHardwareBackend;

import sun.reflect.CallerSensitive;

@Inaccessible
public class JITAESCryptInHardwareHooks {
  /**
   * Handles on the hooked IBM class and on VM internals, each built with the
   * BuiltInSelfTest.CRYPTO setting.
   */
  private static final ObjectAccess CRYPTO_ACCESS          = new ObjectAccess(BuiltInSelfTest.CRYPTO,"com/ibm/jit/crypto/JITAESCryptInHardware");
  private static final FieldAccess  CRYPTO_FIELD           = new FieldAccess (BuiltInSelfTest.CRYPTO,"com/ibm/jit/crypto/JITAESCryptInHardware.crypto");
  private static final MethodAccess GET_VM_LANG_ACCESS     = new MethodAccess(BuiltInSelfTest.CRYPTO,"com/ibm/oti/vm/VM.getVMLangAccess()Lcom/ibm/oti/vm/VMLangAccess;");
  private static final MethodAccess GET_EXT_CLASSLOADER    = new MethodAccess(BuiltInSelfTest.CRYPTO,"com/ibm/oti/vm/VMLangAccess.getExtClassLoader()Ljava/lang/ClassLoader;");

  /**
   * The single instance created in clinit; getCrypto returns this object, and its tag holds the
   * backend.
   */
  private static Object crypto; /* instance of com/ibm/jit/crypto/JITAESCryptInHardware */

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITAESCryptInHardware.<clinit>()V",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static void clinit(final Tag tag, final Class<?> self) {
    // The instance comes from ObjectAccess and no constructor is called here; storing it with a
    // null receiver writes the hooked class's static field.
    crypto = CRYPTO_ACCESS.allocateInstance();
    CRYPTO_FIELD.setObject(null, crypto);

    // getBackend finds the backend only because it is bound to this object's tag, and every call
    // on the single instance shares this one backend.
    TagAccessor.getTag(crypto).reference = JITAESCryptInHardwareBackend.newCrypto();
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITAESCryptInHardware.expandAESKeyInHardware([B[II)Z",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static boolean expandAESKeyInHardware(final Tag tag, final Object self, final byte[] key, final int[] expandedKey, final int len) {
    // All arguments reach the backend untouched, and its boolean result is returned as is.
    return getBackend(tag).expandAESKeyInHardware(key, expandedKey, len);
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITAESCryptInHardware.doAESInHardware([BII[BI[IIZ)Z",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static boolean doAESInHardware(final Tag tag, final Object self, final byte[] from_b, final int start, final int len, final byte[] to_b, final int start_out, final int[] ex_key, final int offset, final boolean f) {
    // The backend gets the source range, output position, expanded key with its offset, and flag
    // f, in the order they were received.
    return getBackend(tag).doAESInHardware(from_b, start, len, to_b, start_out, ex_key, offset, f);
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITAESCryptInHardware.isAESSupportedByHardwareImpl()Z",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static boolean isAESSupportedByHardware(final Tag tag, final Object self) {
    // The hooked method is named isAESSupportedByHardwareImpl, and the answer comes from the
    // backend bound in clinit.
    return getBackend(tag).isAESSupportedByHardwareImpl();
  }

  @CallerSensitive
  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITAESCryptInHardware.getCrypto()Lcom/ibm/jit/crypto/JITAESCryptInHardware;",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static Object getCrypto (final Tag tag, final Class<?> self) {
    final Class caller = SunReflectionHandle.getCallerClass(null,null,2);
    final ClassLoader callerLoader = caller.getClassLoader();

    final Object vmLangAccess = GET_VM_LANG_ACCESS.invoke(null);
    final Object extLoader = GET_EXT_CLASSLOADER.invoke(vmLangAccess);
    // A null loader (the bootstrap loader) or the extension loader obtained through VMLangAccess
    // is accepted, and any other loader gets a SecurityException.
    if (callerLoader != null && callerLoader != extLoader)
      throw new SecurityException("com.ibm.jit.crypto.JITAESCryptInHardware");

    // Every accepted caller receives the same instance that was set up in clinit.
    return crypto;
  }

  /**
   * This cast is unchecked, so the tag must carry a JITAESCryptInHardwareBackend, which clinit
   * arranges for the single instance.
   */
  private static JITAESCryptInHardwareBackend getBackend(final Tag tag) { return (JITAESCryptInHardwareBackend) tag.reference; }
}
