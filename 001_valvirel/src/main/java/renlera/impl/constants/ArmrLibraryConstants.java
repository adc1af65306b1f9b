/*
 * Constant keys for library rules, taken from the library rule type name and the load operation
 * name.
 */
package renlera.impl.constants;

import renlera.api.ArmrConstant;
import renlera.api.core.ArmrRuleType;
import renlera.api.library.ArmrLibraryOperation;

public final class ArmrLibraryConstants extends ArmrGeneralConstants
{
	public static final ArmrConstant LIBRARY_KEY = ArmrRuleType.LIBRARY.getName();
	
	public static final ArmrConstant LOAD_KEY = ArmrLibraryOperation.LOAD.getName();
}
