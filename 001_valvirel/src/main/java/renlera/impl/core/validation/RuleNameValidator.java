/*
 * Checks that a rule name object is a non-empty string, then returns it as an ArmrString or throws
 * InvalidArmrRuleException.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.core.InvalidArmrRuleException;

public class RuleNameValidator extends ArmrValidatorBase {

    public RuleNameValidator(ArmrObject ruleNameObject) {
        super(ruleNameObject);
    }

    public ArmrString validateRuleName() throws InvalidArmrRuleException {
        return validateIsNotEmptyString("Rule name");
    }
}
