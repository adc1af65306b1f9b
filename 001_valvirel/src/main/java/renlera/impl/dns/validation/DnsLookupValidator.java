package renlera.impl.dns.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.constants.ArmrDnsConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.ArmrValidatorBase;
import renlera.impl.core.validation.FirstClassRuleObjectValidator;

import java.util.Arrays;
import java.util.List;

/**
 * Checks lookup("host name or address"); lookup("*") stands for every target.
 */
public class DnsLookupValidator extends ArmrValidatorBase implements FirstClassRuleObjectValidator {

    public DnsLookupValidator(ArmrObject lookupObject) {
        super(lookupObject);
    }

    public ArmrString validateTarget() throws InvalidArmrRuleException {
        if (validatableObject == null) {
            throw new InvalidArmrRuleException("missing mandatory \"" + ArmrDnsConstants.LOOKUP_KEY + "\" declaration");
        }
        return validateIsNotEmptyString("\"" + ArmrDnsConstants.LOOKUP_KEY + "\" declaration");
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return Arrays.asList(ArmrDnsConstants.LOOKUP_KEY);
    }
}
