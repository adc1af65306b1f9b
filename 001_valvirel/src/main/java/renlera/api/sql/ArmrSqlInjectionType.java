/*
 * SQL injection setting with flags for successful and failed attempts and an iterator over named
 * configuration values.
 */
package renlera.api.sql;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrNamedValueIterator;

public interface ArmrSqlInjectionType extends ArmrObject
{
	ArmrBoolean onSuccessfulAttempt();
	ArmrBoolean onFailedAttempt();
	
	ArmrNamedValueIterator getConfigurationIterator();
}
