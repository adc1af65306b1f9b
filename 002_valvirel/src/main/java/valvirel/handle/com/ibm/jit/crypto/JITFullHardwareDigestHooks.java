/*
 * Routes the hooked IBM hardware digest class to JITFullHardwareDigestBackend objects in the same
 * way as the cipher hooks. getCrypto, which hooks getDigest, checks the caller's loader, asks the
 * backend factory for the algorithm and binds the returned backend to the tag of a newly allocated
 * object. The digest operations on that object (init, update, digestFinal and the state and IV
 * queries) fetch the backend from the tag and forward their arguments unchanged.
 * getCryptoHardwareFeatures is the exception: it uses no backend, sets the hooked class's
 * disableHardwareAcceleration flag when that field exists, and reports zero.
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
import valvirel.host.com.ibm.jit.crypto.JITFullHardwareDigestBackend;

import sun.reflect.CallerSensitive;

@Inaccessible
public class JITFullHardwareDigestHooks {
  private static final ObjectAccess DIGEST_ACCESS          = new ObjectAccess(BuiltInSelfTest.CRYPTO,"com/ibm/jit/crypto/JITFullHardwareDigest");
  private static final MethodAccess GET_VM_LANG_ACCESS     = new MethodAccess(BuiltInSelfTest.CRYPTO,"com/ibm/oti/vm/VM.getVMLangAccess()Lcom/ibm/oti/vm/VMLangAccess;");
  private static final MethodAccess GET_EXT_CLASSLOADER    = new MethodAccess(BuiltInSelfTest.CRYPTO,"com/ibm/oti/vm/VMLangAccess.getExtClassLoader()Ljava/lang/ClassLoader;");
  /**
   * This static field of the hooked class may be absent, so getCryptoHardwareFeatures checks
   * isSupported before writing it.
   */
  private static final FieldAccess  DISABLE_HARDWARE_ACCELERTION_FIELD = new FieldAccess (BuiltInSelfTest.CRYPTO,"com/ibm/jit/crypto/JITFullHardwareDigest.disableHardwareAcceleration");

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareDigest.<clinit>()V",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static void clinit(final Tag tag, final Class<?> self) { }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareDigest.digestFinal([BIIJ)V",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static void digestFinal(final Tag tag, final Object self, final byte[] b, final int offset, final int length, final long totalLen) {
    // The final block, given as b from offset for length bytes, goes to the backend together with
    // the long totalLen.
    getBackend(tag).digestFinal(b,offset,length,totalLen);
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareDigest.update([BII)V",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static void update(final Tag tag, final Object self, final byte[] b, final int offset, final int length) {
    // This forwards to the same per-instance backend that init and digestFinal use.
    getBackend(tag).update(b,offset,length);
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareDigest.init([B)V",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static void init(final Tag tag, final Object self, final byte[] state) {
    // The state array is passed on exactly as given.
    getBackend(tag).init(state);
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareDigest.isSupportedByHardware(Ljava/lang/String;)Z",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static boolean isSupportedByHardware (final Tag tag, final Class<?> self, final String algorithm) {
    // This hook is static in the hooked class, so the answer comes from the backend class and no
    // instance tag is involved.
    return JITFullHardwareDigestBackend.isSupportedByHardware(algorithm);
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareDigest.getIV([BI)[B",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static byte[] getIV(final Tag tag, final Object self,final byte[] old_iv, final int len) {
    // getIV and getState return whatever array the backend produces, and neither hook copies it.
    return getBackend(tag).getIV(old_iv,len);
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareDigest.getState([BII)[B",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static byte[] getState(final Tag tag, final Object self, final byte[] iv, final int block_length, final int processed_data_size) {
    // iv, block_length and processed_data_size are forwarded in the hooked method's order.
    return getBackend(tag).getState(iv,block_length,processed_data_size);
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareDigest.getIVSize()I",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static int getIVSize(final Tag tag, final Object self) {
    return getBackend(tag).getIVSize();
  }

  @CallerSensitive
  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareDigest.getDigest(Ljava/lang/String;)Lcom/ibm/jit/crypto/JITFullHardwareDigest;",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static Object getCrypto(final Tag tag, final Class<?> self, final String algorithm) {
    final Class caller =  SunReflectionHandle.getCallerClass(null,null,2);
    final ClassLoader callerLoader = caller.getClassLoader();

    final Object vmLangAccess = GET_VM_LANG_ACCESS.invoke(null);
    final Object extLoader = GET_EXT_CLASSLOADER.invoke(vmLangAccess);
    // A null loader or the extension loader passes, and any other caller gets a SecurityException
    // before a backend is requested.
    if (callerLoader != null && callerLoader != extLoader)
      throw new SecurityException("com.ibm.jit.crypto.JITFullHardwareDigest");

    // If the factory returns null for this algorithm, no object is allocated and null is returned.
    final JITFullHardwareDigestBackend backend = JITFullHardwareDigestBackend.getDigest(algorithm);
    if (backend != null) {
        // Each call yields a new hooked-class object whose tag reference is set before it is
        // returned, which getBackend relies on.
        final Object digest = DIGEST_ACCESS.allocateInstance();
        TagAccessor.getTag(digest).reference = backend;
        return digest;
    }

    return null;
  }

  /* turns off hardware acceleration in the hooked class and reports no hardware features */
  @MethodHookFor(method   = "com/ibm/jit/crypto/JITFullHardwareDigest.getCryptoHardwareFeatures()I")
  public static int getCryptoHardwareFeatures(final Tag tag, final Object self) {
    // The isSupported check leaves a class without this field untouched, and the null receiver
    // makes setBoolean write the static field.
    if (DISABLE_HARDWARE_ACCELERTION_FIELD.isSupported()) {
        DISABLE_HARDWARE_ACCELERTION_FIELD.setBoolean(null,true);
    }
    // Zero is returned whether or not the flag was written.
    return 0;
  }

  /**
   * This cast is unchecked and is valid only for objects created by getCrypto.
   */
  private static JITFullHardwareDigestBackend getBackend(final Tag tag) { return (JITFullHardwareDigestBackend) tag.reference; }
}
