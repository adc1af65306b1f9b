package valvirel.core.armr.patch;

/**
 * Until withAnyOf or withNoneOf sets a rule, matches returns false.
 */
public abstract class PatchMatcher<KEY>
{
	private MatcherRule<KEY> type;
	
	public final PatchMatcher<KEY> withAnyOf(final MatcherRule<KEY>... rules)
	{
		this.type = new MatcherRule<KEY>()
		{
			@Override
			public boolean match(Patch toMatch, KEY key)
			{
				if (rules == null)
				{
					return false;
				}
				for (MatcherRule<KEY> rule : rules)
				{
					if (rule.match(toMatch, key))
					{
						return true;
					}
				}
				return false;
			}
		};
		return this;
	}
	
	public final PatchMatcher<KEY> withNoneOf(final MatcherRule<KEY> ... rules)
	{
		this.type = new MatcherRule<KEY>()
		{
			// This initializer runs withAnyOf, which overwrites type, before the outer assignment
			// stores the negating rule. So the negation is what stays.
			private MatcherRule<KEY> withAnyOfExpression = withAnyOf(rules).type;
			
			@Override
			public boolean
				match(Patch toMatch, KEY key)
			{
				return !withAnyOfExpression.match(toMatch, key);
			}
		};
		return this;
	}
	
	protected abstract KEY getKey();
	
	public boolean
		matches(Patch toMatch)
	{
		if (this.type == null)
		{
			return false;
		}
		
		return this.type.match(toMatch, getKey());
	}
}
