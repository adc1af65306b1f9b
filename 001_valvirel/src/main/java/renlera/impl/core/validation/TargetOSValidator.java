/*
 * Validates the target operating system declaration, which must be a list of constants that are
 * each in the supported set. A list that contains ANY_KEY collapses to the shared any-OS list.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;

public class TargetOSValidator extends ArmrValidatorBase {

    public TargetOSValidator(ArmrObject targetOSObject) {
        super(targetOSObject);
    }

    public ArmrList validateTargetOSList() throws InvalidArmrRuleException {
        // With no declaration the rule targets any OS, returned as a one-entry list that holds
        // ANY_KEY.
        if (validatableObject == null) {
            return new ArmrList(ArmrGeneralConstants.ANY_KEY);
        }
        ArmrList targetOSList = validateIsArmrListOfNonEmptyEntries("\"" + ArmrGeneralConstants.OS_KEY + "\" declaration");
        // This check runs before sanitizing, so ANY_KEY survives only if it is itself in the
        // supported set.
        validateListContainsOnlySupportedOS(targetOSList);
        return sanitizeTargetOSList(targetOSList);
    }

    @Override
    protected void validateListEntry(ArmrObject entry, String entryContext) throws InvalidArmrRuleException {
        if (!(entry instanceof ArmrConstant)) {
            throw new InvalidArmrRuleException(entryContext + " list entries must be constants");
        }
    }

    private static void validateListContainsOnlySupportedOS(ArmrList list) throws InvalidArmrRuleException {
        for (ArmrObject listEntry : list.getArmrObjects()) {
            // The cast assumes that validateListEntry accepted only constants.
            ArmrConstant osListEntry = (ArmrConstant) listEntry;
            if (!isSupportedOperatingSystem(osListEntry)) {
                throw new InvalidArmrRuleException("unsupported entry in \"" + ArmrGeneralConstants.OS_KEY + "\": \"" + osListEntry + "\". Must be one of: " + ArmrGeneralConstants.SUPPORTED_OPERATING_SYSTEMS);
            }
        }
    }

    private static boolean isSupportedOperatingSystem(ArmrConstant operatingSystem) {
        return ArmrGeneralConstants.SUPPORTED_OPERATING_SYSTEMS.contains(operatingSystem);
    }

    private static ArmrList sanitizeTargetOSList(ArmrList targetOSList) {
        // An ANY_KEY entry wins over the rest: a list such as [ANY_KEY, another OS] becomes
        // ANY_OPERATING_SYSTEM.
        return targetOSList.contains(ArmrGeneralConstants.ANY_KEY) ? ArmrGeneralConstants.ANY_OPERATING_SYSTEM : targetOSList;
    }
}
