package renlera.impl.constants;

import renlera.api.ArmrConstant;
import renlera.api.core.ArmrRuleType;

public final class ArmrSqlConstants extends ArmrGeneralConstants
{
	public static final ArmrConstant SQL_KEY = ArmrRuleType.SQL.getName();

	/** vendor(oracle) */
	public static final ArmrConstant VENDOR_KEY = new ArmrConstant( "vendor" );
	public static final ArmrConstant OPTIONS_KEY = new ArmrConstant( "options" );
	/** injection(successful-attempt, failed-attempt, permit: query-provided) */
	public static final ArmrConstant INJECTION_KEY = new ArmrConstant( "injection" );
	public static final ArmrConstant SUCCESSFUL_ATTEMPT_KEY = new ArmrConstant( "successful-attempt" );
	public static final ArmrConstant FAILED_ATTEMPT_KEY = new ArmrConstant( "failed-attempt" );
}
