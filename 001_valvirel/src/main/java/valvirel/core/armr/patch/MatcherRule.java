package valvirel.core.armr.patch;

/**
 * One condition of a PatchMatcher on a patch and the matcher's key.
 */
public interface MatcherRule<KEY>
{
	boolean match(Patch toMatch, KEY key);
}
