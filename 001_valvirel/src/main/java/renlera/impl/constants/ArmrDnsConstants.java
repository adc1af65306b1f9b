/*
 * Constant keys for DNS rules: the DNS rule type name and the lookup operation.
 */
package renlera.impl.constants;

import renlera.api.ArmrConstant;
import renlera.api.core.ArmrRuleType;

public class ArmrDnsConstants extends ArmrGeneralConstants
{
	public static final ArmrConstant DNS_KEY = ArmrRuleType.DNS.getName();
	
	public static final ArmrConstant LOOKUP_KEY = new ArmrConstant( "lookup" );
}
