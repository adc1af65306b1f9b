package valvirel.core.armr.patch;

/**
 * Counts the occurrences of patch locations met in a method, for patches limited to some
 * occurrences.
 */
public interface OccurrenceCounter
{
	void seenPatch(Patch patch);

	boolean matchesOccurrence(Patch patch);
}
