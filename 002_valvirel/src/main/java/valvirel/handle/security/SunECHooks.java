/*
 * Connects the JDK's elliptic-curve provider to SunECBackend for key-pair generation, ECDH key
 * derivation, ECDSA signing and ECDSA verification. Each of these hooks forwards its byte arrays
 * and sizes unchanged to one backend method, returning the result or letting a
 * GeneralSecurityException propagate. Only the static-initializer hook writes state: it sets
 * SunEC's useFullImplementation flag from the backend when SunEC is initialized. Two descriptors
 * of generateECKeyPair and two of signDigest are hooked, one per native signature.
 */
package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import java.security.GeneralSecurityException;

import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.handle.lang.ClassHandle;
import valvirel.host.security.SunECBackend;

@Inaccessible
public final class SunECHooks {
	@MethodHookFor(override = false, method = "sun/security/ec/SunEC.<clinit>()V")
	public static void clinit(final Tag tag,
							  final Class c)
	{
		// The field is named as internal class name, a dot, then field name, giving
		// sun/security/ec/SunEC.useFullImplementation, and resolved through ClassHandle's
		// extension class loader backend.
		final boolean isSolaris11x86 = SunECBackend.useFullImplementation();
		final FieldAccess fa = new FieldAccess(ClassHandle.getExtClassLoaderBackend(),
											   "sun/security/ec/SunEC"
											   + '.'
											   + "useFullImplementation");
		// The receiver is null because useFullImplementation is a static field of SunEC.
		fa.setBoolean(null, isSolaris11x86);
	}

	/**
	 * The two generateECKeyPair hooks need separate Java names because they differ only in return
	 * type (Object[] here, long[] below), and Java cannot overload on return type alone.
	 */
	@MethodHookFor(override = false,
				   method = "sun/security/ec/ECKeyPairGenerator."
							+ "generateECKeyPair(I[B[B)[Ljava/lang/Object;")
	public static Object[] generateECKeyPairObject(final Tag tag,
												   final Class c,
												   final int keySize,
												   final byte[] encodedParams,
												   final byte[] seed
	)
			throws GeneralSecurityException
	{
		return SunECBackend.generateECKeyPairToObject(keySize, encodedParams, seed);
	}

	@MethodHookFor(override = false, method = "sun/security/ec/ECDHKeyAgreement.deriveKey([B[B[B)[B")
	public static byte[] deriveKey(final Tag tag,
								   final Class c,
								   final byte[] publicKey,
								   final byte[] privateKey,
								   final byte[] encodedParams
	)
			throws
			GeneralSecurityException
	{
		return SunECBackend.deriveKey(publicKey, privateKey, encodedParams);
	}

	@MethodHookFor(override = false, method = "sun/security/ec/ECDSASignature.signDigest([B[B[B[B)[B")
	public static byte[] signDigest(final Tag tag,
									final Class c,
									final byte[] s,
									final byte[] digest,
									final byte[] encodedParams,
									final byte[] seed
	)
			throws
			GeneralSecurityException
	{
		return SunECBackend.signDigest(s, digest, encodedParams, seed);
	}

	/**
	 * Same target as signDigest above, but with a trailing int version, which is forwarded to the
	 * backend's timing variant.
	 */
	@MethodHookFor(override = false, method = "sun/security/ec/ECDSASignature.signDigest([B[B[B[BI)[B")
	public static byte[] signDigestWithTiming(final Tag tag,
											  final Class c,
											  final byte[] s,
											  final byte[] digest,
											  final byte[] encodedParams,
											  final byte[] seed,
											  final int version
	)
			throws
			GeneralSecurityException
	{
		return SunECBackend.signDigestWithTiming(s, digest, encodedParams, seed, version);
	}

	@MethodHookFor(override = false, method = "sun/security/ec/ECDSASignature.verifySignedDigest([B[B[B[B)Z")
	public static boolean verifySignedDigest(final Tag tag,
											 final Class c,
											 final byte[] publicKey,
											 final byte[] digest,
											 final byte[] signature,
											 final byte[] encodedParams
	)
			throws
			GeneralSecurityException
	{
		return SunECBackend.verifySignedDigest(publicKey, digest, signature, encodedParams);
	}

	@MethodHookFor(override = false,
				   method = "sun/security/ec/ECKeyPairGenerator."
							+ "generateECKeyPair(I[B[B)[J")
	public static long[] generateECKeyPairLong(final Tag tag,
											   final Class c,
											   final int keySize,
											   final byte[] encodedParams,
											   final byte[] seed
	)
			throws
			GeneralSecurityException
	{
		return SunECBackend.generateECKeyPairToLong(keySize, encodedParams, seed);
	}

	@MethodHookFor(override = false,
				   method = "sun/security/ec/ECKeyPairGenerator."
							+ "getEncodedBytes(J)[B")
	public static byte[] getEncodedBytes(final Tag tag,
										 final Class c,
										 final long multiplierVal
	)
			throws
			GeneralSecurityException
	{
		return SunECBackend.getEncodedBytes(multiplierVal);
	}
}
