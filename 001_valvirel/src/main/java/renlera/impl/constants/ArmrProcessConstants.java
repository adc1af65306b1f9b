package renlera.impl.constants;

import renlera.api.ArmrConstant;
import renlera.api.core.ArmrRuleType;

public final class ArmrProcessConstants extends ArmrGeneralConstants
{
	public static final ArmrConstant PROCESS_KEY = ArmrRuleType.PROCESS.getName();

	public static final ArmrConstant EXECUTE_KEY = new ArmrConstant( "execute" );
}
