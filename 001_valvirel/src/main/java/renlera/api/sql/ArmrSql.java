package renlera.api.sql;

import renlera.api.core.ArmrActionableRule;
import renlera.api.core.ArmrDataInputsRule;

public interface ArmrSql extends ArmrActionableRule, ArmrDataInputsRule
{
	ArmrSqlVendor getVendor();

	ArmrSqlInjectionType getSqlInjectionType();
}
