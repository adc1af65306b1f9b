/*
 * Checks the top-level shape of a legacy http rule held in a symbol table keyed by element name.
 * Unknown keys are rejected first, then the action and validate keys are required, and finally a
 * request element must be present. Passing all three checks yields the request IO type.
 */
package renlera.impl.http.validation;

import renlera.api.ArmrObject;
import renlera.api.http.ArmrHttpIOType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrHttpConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.ArmrRuleStructureValidatorUpTo1_5;

import java.util.Map;

@Deprecated
public class ArmrHttpStructureValidatorUpTo1_5 extends ArmrRuleStructureValidatorUpTo1_5 {

 /*
+---------------------+
| Symbol Table Reader |
+---------------------+
 */

    public ArmrHttpStructureValidatorUpTo1_5(Map<String, ArmrObject> visitorSymbolTable) {
        // The parent keeps this map as visitorSymbolTable, which every check below reads by the
        // constants' string forms.
        super(visitorSymbolTable);
    }

    public ArmrHttpIOType validateHttpStructure() throws InvalidArmrRuleException {

        // Unknown keys are rejected before the presence checks. So a rule with both a stray key
        // and a missing action reports the stray key.
        if (keySetContainsInvalidKey(ArmrHttpConstants.VALID_HTTP_SYMBOL_TABLE_KEYS))
        {
            throw new InvalidArmrRuleException("unsupported element found. All http elements must be one of: " + ArmrHttpConstants.VALID_HTTP_SYMBOL_TABLE_KEYS);
        }

        // This check runs before the IO-type check. A rule lacking both validate and request
        // therefore fails on the validate message first.
        ensureMandatoryKeysPresent();

        // Reached only after both checks above pass.
        return validateHttpIOType();
    }

    private ArmrHttpIOType validateHttpIOType() throws InvalidArmrRuleException
    {
        // request is the only supported IO type, so it must be present
        if (!visitorSymbolTable.containsKey(ArmrHttpConstants.REQUEST_KEY.toString()))
        {
            throw new InvalidArmrRuleException("ARMR http rules must contain a \"request\" value");
        }

        return ArmrHttpIOType.REQUEST;
    }

    private void ensureMandatoryKeysPresent() throws InvalidArmrRuleException
    {
        // A missing action or a missing validate key raises the same message, which names both
        // keys.
        if (!visitorSymbolTable.containsKey(ArmrHttpConstants.VALIDATE_KEY.toString()) ||
                !visitorSymbolTable.containsKey(ArmrGeneralConstants.ACTION_KEY.toString()))
        {
            throw new InvalidArmrRuleException("ARMR http rules must contain both \"action\" and \"validate\"");
        }
    }

}
