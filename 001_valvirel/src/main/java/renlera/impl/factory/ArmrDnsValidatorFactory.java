/*
 * Picks the DNS rule validator for an ARMR version: v2_1 and any later version get
 * ArmrDnsValidator2_1, and older versions get null.
 */
package renlera.impl.factory;

import renlera.api.ArmrObject;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.Validatable;
import renlera.impl.dns.validators.v2.ArmrDnsValidator2_1;

import java.util.Map;

public class ArmrDnsValidatorFactory {

    public static Validatable createValidator(ArmrVersionImpl version, Map<String, ArmrObject> visitorSymbolTable) {
        return (version.greaterOrEqualThan(ArmrVersionImpl.v2_1)) ? new ArmrDnsValidator2_1(visitorSymbolTable) : null;
    }
}
