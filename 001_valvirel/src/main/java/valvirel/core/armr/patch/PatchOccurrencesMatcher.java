/*
 * Supplies the occurrence-based match rule. HAS_OCCURRENCES ignores the key and accepts any patch
 * with a non-empty occurrence list.
 */
package valvirel.core.armr.patch;

public class PatchOccurrencesMatcher extends PatchMatcher<int[]> 
{
	public static final MatcherRule<int[]> HAS_OCCURRENCES = new MatcherRule<int[]>() 
	{
		@Override
		public boolean match(Patch patch, int []occurrences)
		{
			return patch.getOccurrences().length != 0;
		}
	};
	
	private final int[] occurrences;
	
	@Override
	protected int[] getKey()
	{
		return this.occurrences;
	}

	public PatchOccurrencesMatcher(int[] occurrences)
	{
		super();
		this.occurrences = occurrences;
	}
}
