/*
 * Exposes four static methods of the Windows CAPI RSA signature class in the host JDK so the rest
 * of the program can call them. The static initializer loads that class with the system class
 * loader, finds each method by its exact parameter list and makes it accessible. Any failure there
 * aborts class initialization, so the wrappers below can assume every Method field is set. Each
 * wrapper calls its target with a null receiver and turns reflective failures, including
 * exceptions thrown by the target itself, into the checked security exception that fits the
 * operation.
 */
package valvirel.host.security;

import sylara.unsafe.Inaccessible;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.SignatureException;

import valvirel.core.utils.UnsafeUtils;
import valvirel.host.io.FileBackend;

@Inaccessible
public final class RSASignatureBackend {

	private static Class<?> windowsRSASignatureClass;

	private static Method methodGeneratePublicKeyBlob;
	private static Method methodImportPublicKey;
	private static Method methodSignHash;
	private static Method methodVerifySignedHash;

	/**
	 * Field initializers and static blocks run in textual order, so this flag is computed before
	 * the static block below checks it.
	 */
	private static boolean isWindows = FileBackend.isWinNTFileSystem() || FileBackend.isWin32FileSystem();

	static {

		// Off Windows the class cannot initialize at all, so any use surfaces as
		// ExceptionInInitializerError, and NoClassDefFoundError on later attempts.
		if (!isWindows) throw new ExceptionInInitializerError("This can't happen");

		try {
			// The provider class is fully initialized before the signature class is loaded from
			// the same loader.
			UnsafeUtils.ensureClassInitialized(Class.forName("sun.security.mscapi.SunMSCAPI", true, ClassLoader.getSystemClassLoader()));
			windowsRSASignatureClass = Class.forName("sun.security.mscapi.RSASignature", true, ClassLoader.getSystemClassLoader());
		}
		catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}

		try {

			// getDeclaredMethod finds private members but only with an exact parameter list; a
			// signature change in the host JDK ends up in the catch below.
			methodGeneratePublicKeyBlob = windowsRSASignatureClass.getDeclaredMethod("generatePublicKeyBlob",
				int.class,
				byte[].class,
				byte[].class
			);
			methodGeneratePublicKeyBlob.setAccessible(true);

			methodImportPublicKey = windowsRSASignatureClass.getDeclaredMethod("importPublicKey",
				byte[].class,
				int.class
			);
			methodImportPublicKey.setAccessible(true);

			methodSignHash = windowsRSASignatureClass.getDeclaredMethod("signHash",
				boolean.class,
				byte[].class,
				int.class,
				String.class,
				long.class,
				long.class
			);
			methodSignHash.setAccessible(true);

			methodVerifySignedHash = windowsRSASignatureClass.getDeclaredMethod("verifySignedHash",
				byte[].class,
				int.class,
				String.class,
				byte[].class,
				int.class,
				long.class,
				long.class
			);
			methodVerifySignedHash.setAccessible(true);

		}
		catch (NoSuchMethodException | SecurityException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static byte[] generatePublicKeyBlob(int keyBits, byte[] modulus, byte[] publicExponent) throws InvalidKeyException {
		try {
			// The target is static, so the receiver is null; the int argument is autoboxed and
			// unboxed again by invoke.
			return (byte[]) methodGeneratePublicKeyBlob.invoke(null, keyBits, modulus, publicExponent);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			// When the target itself threw, the wrapped InvocationTargetException carries the
			// original exception as its cause.
			throw new InvalidKeyException(e);
		}
	}

	public static Object importPublicKey(byte[] keyBlob, int algId) throws KeyStoreException {
		try {
			return methodImportPublicKey.invoke(null, keyBlob, algId);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new KeyStoreException(e);
		}
	}

	public static byte[] signHash(boolean reverse, byte[] hash, int hashSize, String hashAlgorithm, long keyHandle, long hashAlgHandle) throws SignatureException {

		try {
			// The argument order must match the parameter order used in the lookup above.
			return (byte[]) methodSignHash.invoke(null, reverse, hash, hashSize, hashAlgorithm, keyHandle, hashAlgHandle);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new SignatureException(e);
		}
	}

	public static boolean verifySignedHash(byte[] hash, int hashSize, String hashAlgorithm, byte[] signature, int signatureSize, long keyHandle, long hashAlgHandle) throws SignatureException {

		try {
			return (boolean) methodVerifySignedHash.invoke(null, hash, hashSize, hashAlgorithm, signature, signatureSize, keyHandle, hashAlgHandle);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new SignatureException(e);
		}
	}
}
