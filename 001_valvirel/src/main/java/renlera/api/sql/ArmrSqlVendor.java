package renlera.api.sql;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;

/**
 * The database vendor of a sql rule with its options, e.g. vendor(mysql, options: [ansi-quotes]).
 */
public interface ArmrSqlVendor extends ArmrObject
{
	ArmrConstant getName();

	/**
	 * Constants naming the vendor options; empty when none were given.
	 */
	ArmrList getOptions();
}
