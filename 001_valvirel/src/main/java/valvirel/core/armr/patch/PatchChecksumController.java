package valvirel.core.armr.patch;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import valvirel.core.armr.ArmrLogger;

/**
 * Keeps the patches of a class whose checksums match the class file: a patch applies when it lists
 * no checksum, or when the SHA-256 of the class bytes (lower-case hex) starts with one of its
 * checksums.
 */
public class PatchChecksumController
{
	private final String className;
	private final ClassPatchAccessor allPatches;
	private final ClassPatchAccessor patchesToApply;
	private final String classChecksum;
	private final ArmrLogger logger;

	public PatchChecksumController(String className, byte[] classBytes, ClassPatchAccessor allPatches, ArmrLogger logger)
	{
		this.className = className;
		this.allPatches = allPatches;
		this.logger = logger;
		this.classChecksum = checksum(classBytes);
		PatchChecksumMatcher matcher = new PatchChecksumMatcher(classChecksum);
		matcher.withAnyOf(PatchChecksumMatcher.NO_CHECKSUMS, PatchChecksumMatcher.ANY_CHECKSUM_STARTS_WITH);
		this.patchesToApply = allPatches.filter(matcher);
	}

	public ClassPatchAccessor getPatchesToApplyByChecksum()
	{
		return patchesToApply;
	}

	public void logNonLinkedPatches()
	{
		Set<Patch> kept = new HashSet<>(patchesToApply.getAllPatches());
		for (Patch patch : allPatches.getAllPatches())
		{
			if (!kept.contains(patch))
			{
				logger.logRuleLinkSkipped(patch.getArmrPatchRef(), "checksum " + classChecksum + " of class "
						+ className + " matches none of " + patch.getChecksums());
			}
		}
	}

	private static String checksum(byte[] classBytes)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(classBytes))
			{
				hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform provides SHA-256; without it no checksum can match.
			return null;
		}
	}
}
