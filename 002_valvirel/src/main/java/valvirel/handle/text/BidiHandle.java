/*
 * Replaces the native parts of java.text.Bidi: BidiBackend does the analysis, and the results are
 * written into the Bidi object's private fields through FieldAccess handles. nativeBidiChars
 * prepares the levels, asks the backend for a host analysis object, then copies direction, base
 * level and length. It then derives the runs array, and from it the cws array, so runs must be
 * computed first.
 */
package valvirel.handle.text;

import sylara.unsafe.Inaccessible;

import java.text.Bidi;

import valvirel.core.recompiler.JREInfo;
import valvirel.core.recompiler.MethodHookFor;
import valvirel.core.recompiler.OSInfo;
import valvirel.core.recompiler.Tag;
import valvirel.core.utils.FieldAccess;
import valvirel.host.text.BidiBackend;

/**
 * Replacements for the native methods of {@code java.text.Bidi}, delegating
 * to {@link BidiBackend}.
 */
@Inaccessible
public final class BidiHandle {

	// Bidi fields needed by the BidiHandle methods
	private static final FieldAccess<Byte> BIDI_DIRECTION = new FieldAccess<Byte>(
		"java/text/Bidi.dir");
	/**
	 * Left raw because the base level may be written either as an int or as a byte.
	 */
	private static final FieldAccess BIDI_BASELEVEL = new FieldAccess(
		"java/text/Bidi.baselevel");
	private static final FieldAccess<Integer> BIDI_LENGTH = new FieldAccess<Integer>(
		"java/text/Bidi.length");
	private static final FieldAccess<int[]> BIDI_RUNS = new FieldAccess<int[]>(
		"java/text/Bidi.runs");
	private static final FieldAccess<int[]> BIDI_CWS = new FieldAccess<int[]>(
		"java/text/Bidi.cws");

	/**
	 * Forwards the text range unchanged to the backend.
	 */
	@MethodHookFor(override = false, method = "java/text/Bidi.requiresBidi([CII)Z", jre = {
		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6, JREInfo.ORACLE_7,
		JREInfo.ORACLE_8}, os = {OSInfo.LINUX, OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static boolean requiresBidi(final Tag tag, final Class<?> clazz,
		final char[] text, final int start, final int limit)
	{
		return BidiBackend.requiresBidi(text, start, limit);
	}

	/**
	 * Replacement for java.text.Bidi.nativeBidiChars(Bidi,char[],int,byte[],int,int,int).
	 */
	@MethodHookFor(override = false, method = "java/text/Bidi.nativeBidiChars(Ljava/text/Bidi;[CI[BIII)V", jre = {
		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}, os = {OSInfo.LINUX,
		OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void nativeBidiChars(final Tag tag, final Class<?> clazz,
		final Bidi bidi, final char[] chars, final int charStart,
		byte[] levels, int levelStart, final int length, final int flags)
	{
		// A null levels array goes to the backend as is, and this method never writes into the
		// caller's array.
		if (levels != null) {
			final byte levelMask = BidiBackend.getInternalLevelOverride();
			final int i = levelStart;
			// Holds only when length is positive, since i equals levelStart.
			if (i < levelStart + length) {
				// Work on a copy with override levels turned negative
				final byte[] copy = new byte[length];
				System.arraycopy(levels, levelStart, copy, 0, length);
				for (int j = i - levelStart; j < length; j++) {
					// An entry with an override bit becomes the negative of its low seven bits, so
					// an entry whose low seven bits are 3 becomes -3.
					if ((copy[j] & levelMask) != 0) {
						copy[j] = (byte) -(copy[j] & 127);
					}
				}
				levels = copy;
				levelStart = 0;
			}
		}
		final Object bb = BidiBackend.getHostBidiBase(chars, charStart, levels,
			levelStart, length, flags);

		BIDI_DIRECTION.setByte(bidi, BidiBackend.getDirection(bb));
		try {
			// If the int write throws UnsupportedOperationException, the level is narrowed and
			// written with setByte.
			BIDI_BASELEVEL.setInt(bidi, BidiBackend.getBaseLevel(bb));
		} catch (final UnsupportedOperationException e) {
			BIDI_BASELEVEL.setByte(bidi, (byte) BidiBackend.getBaseLevel(bb));
		}
		BIDI_LENGTH.setInt(bidi, BidiBackend.getLength(bb));
		final int[] runs = getRuns(bb);
		BIDI_RUNS.setObject(bidi, runs);
		BIDI_CWS.setObject(bidi, getCWS(bb, runs));
	}

	/**
	 * Replacement for java.text.Bidi.oneTimeInitialization().
	 */
	@MethodHookFor(override = false, method = "java/text/Bidi.oneTimeInitialization()V", jre = {
		JREInfo.ORACLE_4, JREInfo.ORACLE_5, JREInfo.ORACLE_6}, os = {OSInfo.LINUX,
		OSInfo.SOLARIS, OSInfo.WINDOWS})
	public static void oneTimeInitialization(final Tag tag, final Class<?> clazz) {
		// Nothing to do...
	}

	/**
	 * Builds pairs of (limit index, level), one pair per run. It returns null when the text is not
	 * mixed or has no levels. It relies on countRuns matching the number of stretches of equal
	 * level. Example: levels {0,0,1,1,1,0} with three runs give {2,0,5,1,6,0}.
	 */
	private static int[] getRuns(final Object hostBidi) {
		if (!BidiBackend.isMixed(hostBidi)) {
			return null;
		}

		final byte[] levels = BidiBackend.getLevels(hostBidi);
		if (levels == null) {
			return null;
		}

		final int[] runs = new int[BidiBackend.countRuns(hostBidi) * 2];
		int i = 0;
		int r = 0;
		while (r < runs.length) {
			final byte level = levels[i];
			while (i < levels.length && level == levels[i]) {
				i++;
			}
			runs[r++] = i;
			runs[r++] = level;
		}

		return runs;
	}

	/**
	 * Collects, in ascending order, the indices of whitespace-flagged characters in runs whose
	 * level parity differs from the paragraph level. Example: paragraph level 0 with runs
	 * {2,0,5,1,6,0} tests only indices 2 to 4.
	 */
	private static int[] getCWS(final Object hostBidi, final int[] runs) {
		if (runs == null) {
			return null;
		}
		final int paraLevel = BidiBackend.getParaLevel(hostBidi);
		final byte[] dirProps = BidiBackend.getDirProps(hostBidi);

		// Count first
		int cwsLen = 0;
		int r = 0;
		int i = 0;
		// The first pass only counts matches, so the array gets its exact size. Both passes must
		// apply the same tests.
		do {
			// An odd XOR marks differing parity, for example 1 ^ 0 = 1.
			if (((runs[r + 1] ^ paraLevel) & 1) != 0) {
				while (i < runs[r]) {
					if ((BidiBackend.dirPropFlagNC(dirProps[i++]) & BidiBackend
						.getMaskWS()) != 0)
					{
						cwsLen++;
					}
				}
			} else {
				i = runs[r];
			}
			r += 2;
		}
		while (i < BidiBackend.getLength(hostBidi));

		// Populate
		final int[] cws = new int[cwsLen];
		int k = 0;
		r = 0;
		i = 0;
		do {
			if (((runs[r + 1] ^ paraLevel) & 1) != 0) {
				while (i < runs[r]) {
					if ((BidiBackend.dirPropFlagNC(dirProps[i]) & BidiBackend
						.getMaskWS()) != 0)
					{
						cws[k++] = i;
					}
					i++;
				}
			} else {
				i = runs[r];
			}
			r += 2;
		}
		while (i < BidiBackend.getLength(hostBidi));

		return cws;
	}

}
