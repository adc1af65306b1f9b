package renlera.api.library;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionableRule;

public interface ArmrLibrary extends ArmrActionableRule
{
	/**
	 * Libraries this rule applies to, held as an ArmrList of strings.
	 */
	public ArmrList getLibraryList();
}
