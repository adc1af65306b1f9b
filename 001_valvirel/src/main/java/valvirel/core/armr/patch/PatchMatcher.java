/*
 * Holds one composite rule and tests patches against it using the key the subclass supplies.
 * withAnyOf builds an OR over the given rules, and withNoneOf builds its negation. Each call
 * replaces the previous rule and returns this for chaining. If neither has been called, matches
 * returns false.
 */
package valvirel.core.armr.patch;

public abstract class PatchMatcher<KEY>
{
	private MatcherRule<KEY> matcherRule;
	
	public final PatchMatcher<KEY> withAnyOf(final MatcherRule<KEY>... rules)
	{
		this.matcherRule = new MatcherRule<KEY>()
		{
			@Override
			public boolean match(Patch toMatch, KEY key)
			{
				// A null varargs array matches nothing. An empty one also returns false after the
				// loop.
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
		this.matcherRule = new MatcherRule<KEY>()
		{
			// This initializer runs withAnyOf, which overwrites matcherRule, before the outer assignment
			// stores the negating rule. So the negation is what stays.
			private MatcherRule<KEY> withAnyOfExpression = withAnyOf(rules).matcherRule;
			
			@Override
			public boolean
				match(Patch toMatch, KEY key)
			{
				// With no rules, the inner OR is false, so none-of accepts every patch.
				return !withAnyOfExpression.match(toMatch, key);
			}
		};
		return this;
	}
	
	protected abstract KEY getKey();
	
	public boolean
		matches(Patch toMatch)
	{
		if (this.matcherRule == null)
		{
			return false;
		}
		
		return this.matcherRule.match(toMatch, getKey());
	}
}
