package renlera.impl.core.validation;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.core.InvalidArmrRuleException;

/**
 * Checks on one value of the symbol table. A declaration's value is the list of its parameters,
 * so a single parameter is looked at inside that list.
 */
public abstract class ArmrValidatorBase {

    protected final ArmrObject validatableObject;

    protected ArmrValidatorBase(ArmrObject validatableObject) {
        this.validatableObject = validatableObject;
    }

    /**
     * The value itself or, for a list, its first entry must be a non-empty string.
     */
    protected ArmrString validateIsNotEmptyString(String context) throws InvalidArmrRuleException {
        ArmrObject value = validatableObject;
        if (value instanceof ArmrList && ((ArmrList) value).size() > 0) {
            value = ((ArmrList) value).getArmrObject(0);
        }
        if (!(value instanceof ArmrString) || ((ArmrString) value).length() == 0) {
            throw new InvalidArmrRuleException(context + " must be a non-empty string");
        }
        return (ArmrString) value;
    }

    /**
     * The value must be a non-empty list; each entry goes through validateListEntry.
     */
    protected ArmrList validateIsArmrListOfNonEmptyEntries(String context) throws InvalidArmrRuleException {
        if (!(validatableObject instanceof ArmrList) || ((ArmrList) validatableObject).isEmpty()) {
            throw new InvalidArmrRuleException(context + " must be a non-empty list");
        }
        ArmrList list = (ArmrList) validatableObject;
        for (ArmrObject entry : list.getArmrObjects()) {
            if (entry == null || (entry instanceof ArmrString && ((ArmrString) entry).length() == 0)) {
                throw new InvalidArmrRuleException(context + " list entries must not be empty");
            }
            validateListEntry(entry, context);
        }
        return list;
    }

    /**
     * Accepts any entry; subclasses narrow it.
     */
    protected void validateListEntry(ArmrObject entry, String entryContext) throws InvalidArmrRuleException {
    }
}
