package renlera.impl.patch.validation;

import renlera.api.ArmrInteger;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatchType;
import renlera.impl.constants.ArmrPatchConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.patch.ArmrPatchRuleBuilder;

import java.util.Map;

/**
 * Checks the location declaration of a patch: entry() and exit() take nothing, error("exception
 * class"), line(number) and instruction(offset) a number, the other locations a target
 * "pkg/Cls.member...". All but entry, exit and error may add occurrences: [1, 2, ...].
 */
public class ArmrLocationValidator {

    protected final Map<String, ArmrObject> visitorSymbolTable;

    public ArmrLocationValidator(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    public ArmrLocation validateLocationSpecifier(ArmrPatchType type) throws InvalidArmrRuleException {
        String context = "\"" + type.getName() + "\" location";
        ArmrObject declaration = visitorSymbolTable.get(type.getName().toString());
        ArmrObject[] entries = declaration instanceof ArmrList ? ((ArmrList) declaration).getArmrObjects() : new ArmrObject[0];
        ArmrList occurrences = ArmrList.EMPTY;
        int parameterCount = entries.length;
        if (parameterCount > 0 && entries[parameterCount - 1] instanceof ArmrNamedValue
                && ArmrPatchConstants.OCCURRENCES_KEY.equals(((ArmrNamedValue) entries[parameterCount - 1]).getName())) {
            occurrences = validateOccurrences(((ArmrNamedValue) entries[--parameterCount]).getArmrObject(), context);
        }
        switch (type) {
            case ENTRY:
            case EXIT:
                if (entries.length != 0) {
                    throw new InvalidArmrRuleException(context + " takes no parameters");
                }
                return ArmrPatchRuleBuilder.createLocation(type, ArmrList.EMPTY, ArmrList.EMPTY);
            case LINE:
            case INSTRUCTION:
                if (parameterCount != 1 || !(entries[0] instanceof ArmrInteger) || ((ArmrInteger) entries[0]).toInt() < 0) {
                    throw new InvalidArmrRuleException(context + " requires one non-negative number");
                }
                break;
            default:
                if (parameterCount != 1 || !(entries[0] instanceof ArmrString) || ((ArmrString) entries[0]).length() == 0
                        || (type != ArmrPatchType.ERROR && ((ArmrString) entries[0]).indexOf('.') < 0)) {
                    throw new InvalidArmrRuleException(context + " requires one target string");
                }
                if (type == ArmrPatchType.ERROR && !occurrences.isEmpty()) {
                    throw new InvalidArmrRuleException(context + " takes no " + ArmrPatchConstants.OCCURRENCES_KEY);
                }
        }
        return ArmrPatchRuleBuilder.createLocation(type, entries[0], occurrences);
    }

    private static ArmrList validateOccurrences(ArmrObject value, String context) throws InvalidArmrRuleException {
        if (value instanceof ArmrList && !((ArmrList) value).isEmpty()) {
            boolean valid = true;
            for (ArmrObject occurrence : ((ArmrList) value).getArmrObjects()) {
                valid &= occurrence instanceof ArmrInteger && ((ArmrInteger) occurrence).toInt() > 0;
            }
            if (valid) {
                return (ArmrList) value;
            }
        }
        throw new InvalidArmrRuleException(context + " " + ArmrPatchConstants.OCCURRENCES_KEY + " must be a list of positive numbers");
    }
}
