/*
 * Routes Windows seed generation in the JDK's native seed generator and in the mscapi and IBM capi
 * PRNG classes to SeedGeneratorBackend. Each static hook is tied by its annotation to one JDK
 * method, given as internal class name plus JVM descriptor. Each receives a Tag and a Class ahead
 * of that method's own arguments, ignores both, and forwards the rest unchanged.
 */
package valvirel.handle.security;

import sylara.unsafe.Inaccessible;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.host.security.SeedGeneratorBackend;

@Inaccessible
public final class SeedGeneratorHooks {
	/**
	 * Throwing here, not just being private, makes even reflective instantiation fail, since the
	 * class holds only static hooks.
	 */
	private SeedGeneratorHooks() {
		throw new UnsupportedOperationException("Instances not allowed");
	}

	@MethodHookFor(
			override = false,
			method = "sun/security/provider/NativeSeedGenerator.nativeGenerateSeed([B)Z",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os = OSInfo.WINDOWS
	)
	public static boolean NativeSeedGenerator_nativeGenerateSeed(final Tag tag_,
																 final Class<?> c_,
																 final byte[] b)
	{
		return SeedGeneratorBackend.nativeGenerateSeed(b);
	}

	@MethodHookFor(
			override = false,
			method = "sun/security/mscapi/PRNG.generateSeed(I[B)[B",
			jre = { JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7, JREInfo.ORACLE_8 },
			os = OSInfo.WINDOWS
	)
	public static byte[] PRNG_generateSeed(final Tag tag_,
										   final Class<?> c_,
										   final int length,
										   final byte[] seed)
	{
		// Both PRNG hooks share generatePRNGSeed, so the mscapi and IBM capi variants behave
		// identically; the IBM one lists no JRE versions.
		return SeedGeneratorBackend.generatePRNGSeed(length, seed);
	}

	@MethodHookFor(
			override = false,
			method = "com/ibm/security/capi/PRNG.generateSeed(I[B)[B",
			os = OSInfo.WINDOWS
	)
	public static byte[] IBMPRNG_generateSeed(final Tag tag_,
											  final Class<?> c_,
											  final int length,
											  final byte[] seed)
	{
		return SeedGeneratorBackend.generatePRNGSeed(length, seed);
	}
}
