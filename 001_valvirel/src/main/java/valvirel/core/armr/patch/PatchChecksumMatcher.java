/*
 * Selects patches by checksum, using the string given to the constructor as the key. One rule
 * accepts patches that list no checksums; the other accepts a patch when the key begins with any
 * of its checksums.
 */
package valvirel.core.armr.patch;

public class PatchChecksumMatcher extends PatchMatcher<String>
{
	public static final MatcherRule<String> NO_CHECKSUMS = new MatcherRule<String>()
	{
		@Override
		public boolean match(Patch patch, String key)
		{
			return patch.getChecksums().isEmpty();
		}
	};
	
	public static final MatcherRule<String> ANY_CHECKSUM_STARTS_WITH = new MatcherRule<String>()
	{
		@Override
		public boolean match(Patch patch, String key)
		{
			if (key == null)
			{
				return false;
			}
			for (String checksum : patch.getChecksums())
			{
				// The patch checksum must be a prefix of the key: patch checksum "ab" matches key
				// "abcd", but "abcd" does not match key "ab".
				if (key.startsWith(checksum))
				{
					return true;
				}
			}
			return false;
		}
	};
	
	private final String checksum;
	
	public PatchChecksumMatcher(String checksum)
	{
		this.checksum = checksum;
	}

	@Override
	public String getKey()
	{
		return checksum;
	}
}
