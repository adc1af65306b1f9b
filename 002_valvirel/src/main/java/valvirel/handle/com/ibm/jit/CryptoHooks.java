/*
 * Replaces the static initializer and methods of com.ibm.jit.Crypto on IBM 5 to 8 runtimes so that
 * hardware AES calls are served by a CryptoBackend. The initializer hook allocates a Crypto
 * instance, stores it in that class's static crypto field and attaches a new backend to the
 * instance's tag. The AES hooks cast the reference of the hook tag they receive to CryptoBackend.
 * getCrypto hands out the single stored instance and refuses callers loaded outside the bootstrap
 * and extension class loaders.
 */
package valvirel.handle.com.ibm.jit;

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
import valvirel.host.com.ibm.jit.CryptoBackend;

import sun.reflect.CallerSensitive;

@Inaccessible
public class CryptoHooks {
	
	/**
	 * These helpers are tied to the CRYPTO self-test entry and resolve the Crypto class, its
	 * static field and the VM lang-access methods by their names.
	 */
	private static final ObjectAccess CRYPTO_ACCESS = 
			new ObjectAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/Crypto");
	private static final FieldAccess CRYPTO_FIELD = 
			new FieldAccess(BuiltInSelfTest.CRYPTO, "com/ibm/jit/Crypto.crypto"); 
	private static final MethodAccess GET_VM_LANG_ACCESS =
			new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/oti/vm/VM.getVMLangAccess()Lcom/ibm/oti/vm/VMLangAccess;");
	private static final MethodAccess GET_EXT_CLASSLOADER =
			new MethodAccess(BuiltInSelfTest.CRYPTO, "com/ibm/oti/vm/VMLangAccess.getExtClassLoader()Ljava/lang/ClassLoader;");
	
	/**
	 * Assigned only by clinit, so getCrypto returns null if it is called before the initializer
	 * hook has run.
	 */
	private static Object crypto;
	
	@MethodHookFor(override=false, method="com/ibm/jit/Crypto.<clinit>()V",
			jre={JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static void clinit(Tag hookTag, Class<?> selfClass) {
		// The instance must exist before it is written to the static field and before its tag
		// receives the backend.
		crypto = CRYPTO_ACCESS.allocateInstance();
		CRYPTO_FIELD.setObject(null, crypto);
		TagAccessor.getTag(crypto).reference = CryptoBackend.newCrypto();
	}
	
	@MethodHookFor(override=false, method="com/ibm/jit/Crypto.expandAESKeyInHardware([B[II)Z",
				   jre={JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static boolean expandAESKeyInHardware(Tag hookTag, Object self, byte[] key, 
												 int[] expandedKey, int keyLength) {
		// The result comes straight from the backend; if the tag's reference is not a
		// CryptoBackend, the cast in getBackend throws ClassCastException.
		return getBackend(hookTag).expandAESKeyInHardware(key, expandedKey, keyLength);
	}

	@MethodHookFor(override=false, method="com/ibm/jit/Crypto.doAESInHardware([BII[BI[IIZ)Z",
				   jre={JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static boolean doAESInHardware(Tag hookTag, Object self, byte[] in, int inOffset,
			int inLength, byte[] out, int outOffset, int[] expandedKey, int keyOffset, boolean encrypt) {
		return getBackend(hookTag).doAESInHardware(in, 
				inOffset, inLength, out, outOffset, expandedKey, keyOffset, encrypt);
	}

	@MethodHookFor(override=false, method="com/ibm/jit/Crypto.isAESSupportedByHardware()Z",
			   	   jre={JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static boolean isAESSupportedByHardware(Tag hookTag, Object self) {
		return getBackend(hookTag).isAESSupportedByHardware();
	}
	
	@CallerSensitive
	@MethodHookFor(override=false, method="com/ibm/jit/Crypto.getCrypto()Lcom/ibm/jit/Crypto;",
		       	   jre={JREInfo.IBM_5, JREInfo.IBM_6, JREInfo.IBM_7, JREInfo.IBM_8})
	public static Object getCrypto(Tag hookTag, Class<?> selfClass) {
		// The class loader comes from the caller class found at depth 2; a null loader means the
		// bootstrap loader, which the check below accepts.
		ClassLoader callerCL = SunReflectionHandle.getCallerClass(null, null, 2)
				.getClassLoader();
		// The extension loader is looked up through the VM lang-access object on every call rather
		// than being cached.
		Object vmLangAccess = GET_VM_LANG_ACCESS.invoke(null);
		Object extClassLoader = GET_EXT_CLASSLOADER.invoke(vmLangAccess);
		// only callers from the bootstrap or extension class loader may obtain the instance
		if (callerCL != null && callerCL != extClassLoader) {
			// For example, an application class with a non-null loader that differs from the
			// extension loader gets this exception, with the class name as its message.
			throw new java.lang.SecurityException("com.ibm.jit.Crypto");
		} 
		return crypto;
	}
	
	private static CryptoBackend getBackend(Tag hookTag) {
		return (CryptoBackend) hookTag.reference;
	}

}
