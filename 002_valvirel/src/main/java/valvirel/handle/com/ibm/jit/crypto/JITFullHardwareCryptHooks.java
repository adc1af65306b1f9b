/*
 * Routes the hooked IBM full-hardware cipher class to JITFullHardwareCryptBackend objects, one
 * bound to each instance created here. Instances appear only in getCrypto. It first checks that
 * the caller was loaded by the bootstrap or extension loader, then asks the backend factory for
 * the algorithm, mode and encoding scheme. If it gets a backend, it allocates a bare object of the
 * hooked class and stores that backend in the object's tag. Every instance hook takes the backend
 * from the tag it is handed and forwards its arguments unchanged. The static hooks,
 * isSupportedByHardware and the empty initializer, use no tag.
 */
package valvirel.handle.com.ibm.jit.crypto;

import sylara.unsafe.Inaccessible;

import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.recompiler.TagAccessor;
import valvirel.core.utils.MethodAccess;
import valvirel.core.utils.ObjectAccess;
import valvirel.handle.lang.SunReflectionHandle;
import valvirel.host.com.ibm.jit.crypto.JITFullHardwareCryptBackend;

import sun.reflect.CallerSensitive;

@Inaccessible
public class JITFullHardwareCryptHooks {
  /**
   * Used only by getCrypto to make hooked-class objects that will carry a backend in their tag.
   */
  private static final ObjectAccess CRYPT_ACCESS           = new ObjectAccess(BuiltInSelfTest.CRYPTO,"com/ibm/jit/crypto/JITFullHardwareCrypt");
  private static final MethodAccess GET_VM_LANG_ACCESS     = new MethodAccess(BuiltInSelfTest.CRYPTO,"com/ibm/oti/vm/VM.getVMLangAccess()Lcom/ibm/oti/vm/VMLangAccess;");
  private static final MethodAccess GET_EXT_CLASSLOADER    = new MethodAccess(BuiltInSelfTest.CRYPTO,"com/ibm/oti/vm/VMLangAccess.getExtClassLoader()Ljava/lang/ClassLoader;");

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareCrypt.<clinit>()V",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static void clinit(final Tag tag, final Class<?> self) { }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareCrypt.cipher([BII)V",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static void cipher(final Tag tag, final Object self, final byte[] b, final int ofs, final int len) {
    // In the single-buffer form, only b, ofs and len reach the backend.
    getBackend(tag).cipher(b,ofs,len);
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareCrypt.cipher([BII[BI[BI)V",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static void cipher(final Tag tag, final Object self, final byte[] from, final int start, final int len, final byte[] to, final int start2, final byte[] iv, final int offset) {
    // The two-buffer form also carries an IV array and its offset, and all of them are passed on
    // in the order received.
    getBackend(tag).cipher(from,start,len,to,start2,iv,offset);
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareCrypt.init(Z[B)V",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static void init(final Tag tag, final Object self, final boolean encrypt, final byte[] key) {
    // The three init overloads mirror the hooked descriptors, and each passes its flag, key and,
    // where present, IV and offset straight to this instance's backend.
    getBackend(tag).init(encrypt,key);
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareCrypt.init(Z[B[B)V",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static void init(final Tag tag, final Object self, final boolean encrypt, final byte[] iv, final byte[] key) {
    // Here the hooked descriptor's two byte arrays arrive as iv and then key, and they keep that
    // order in the backend call.
    getBackend(tag).init(encrypt, iv, key);
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareCrypt.init(Z[B[BI)V",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static void init(final Tag tag, final Object self, final boolean encrypt, final byte[] iv, final byte[] key, final int offset) {
    getBackend(tag).init(encrypt, iv, key, offset);
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareCrypt.isSupportedByHardware(Ljava/lang/String;Ljava/lang/String;)Z",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static boolean isSupportedByHardware(final Tag tag, final Class<?> self, final String algorithm, final String mode) {
    // The hooked method is static, so self is the Class and no tag is read, and the answer comes
    // from the backend class itself.
    return JITFullHardwareCryptBackend.isSupportedByHardware(algorithm,mode);
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareCrypt.getBlockSize()I",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static int getBlockSize(final Tag tag, final Object self) {
    // The block, IV and key size queries are answered by the instance's backend, not by fields of
    // the hooked object.
    return getBackend(tag).getBlockSize();
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareCrypt.getIV()[B",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static byte[] getIV(final Tag tag, final Object self) {
    // The array the backend returns is passed back directly, and this hook makes no copy of it.
    return getBackend(tag).getIV();
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareCrypt.getIVSize()I",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static int getIVSize(final Tag tag, final Object self) {
    return getBackend(tag).getIVSize();
  }

  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareCrypt.getKeySize()I",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static int getKeySize(final Tag tag, final Object self) {
    return getBackend(tag).getKeySize();
  }

  @CallerSensitive
  @MethodHookFor(override = false,
                 method   = "com/ibm/jit/crypto/JITFullHardwareCrypt.getCrypto(Ljava/lang/String;Ljava/lang/String;I)Lcom/ibm/jit/crypto/JITFullHardwareCrypt;",
                 jre      = {JREInfo.IBM_5,
                             JREInfo.IBM_6,
                             JREInfo.IBM_7,
                             JREInfo.IBM_8})
  public static Object getCrypto(final Tag tag, final Class<?> self, final String algorithm, final String mode, final int encoding_scheme) {
    final Class caller =  SunReflectionHandle.getCallerClass(null,null,2);
    final ClassLoader callerLoader = caller.getClassLoader();

    final Object vmLangAccess = GET_VM_LANG_ACCESS.invoke(null);
    final Object extLoader = GET_EXT_CLASSLOADER.invoke(vmLangAccess);
    // Access follows the same loader rule as the AES hook: a null loader or the extension loader
    // passes, and any other loader causes a SecurityException before any backend is requested.
    if (callerLoader != null && callerLoader != extLoader)
      throw new SecurityException("com.ibm.jit.crypto.JITFullHardwareCrypt");

    // When the factory returns null, nothing is allocated and getCrypto returns null.
    final JITFullHardwareCryptBackend backend = JITFullHardwareCryptBackend.getCrypto(algorithm, mode, encoding_scheme);
    if (backend != null) {
        // Each successful call allocates a new hooked-class object and binds the backend just
        // returned to its tag, and later instance hooks find it through getBackend.
        final Object crypt = CRYPT_ACCESS.allocateInstance();
        TagAccessor.getTag(crypt).reference = backend;
        return crypt;
    }

    return null;
  }

  /**
   * This cast is unchecked and holds only for objects made by getCrypto, whose tag reference is
   * set before the object is returned.
   */
  private static JITFullHardwareCryptBackend getBackend(final Tag tag) { return (JITFullHardwareCryptBackend) tag.reference; }
}
