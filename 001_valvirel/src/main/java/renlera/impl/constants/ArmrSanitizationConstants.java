package renlera.impl.constants;

import renlera.api.ArmrConstant;
import renlera.api.core.ArmrRuleType;

public final class ArmrSanitizationConstants extends ArmrGeneralConstants
{
	public static final ArmrConstant SANITIZATION_KEY = ArmrRuleType.SANITIZATION.getName();

	/** undetermined(values: safe, logging: off) */
	public static final ArmrConstant UNDETERMINED_KEY = new ArmrConstant( "undetermined" );
	public static final ArmrConstant VALUES_KEY = new ArmrConstant( "values" );
	public static final ArmrConstant LOGGING_KEY = new ArmrConstant( "logging" );
	public static final ArmrConstant SAFE_KEY = new ArmrConstant( "safe" );
	public static final ArmrConstant UNSAFE_KEY = new ArmrConstant( "unsafe" );
}
