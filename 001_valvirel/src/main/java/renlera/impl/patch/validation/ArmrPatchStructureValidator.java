package renlera.impl.patch.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.patch.ArmrPatchType;
import renlera.impl.constants.ArmrPatchConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.ArmrRuleStructureValidatorUpTo1_5;

import java.util.Map;

/**
 * This class verifies that patches follow the required structure.
 */
public class ArmrPatchStructureValidator extends ArmrRuleStructureValidatorUpTo1_5 {

    /**
     * Creates an instance of {@link ArmrPatchStructureValidator}
     *
     * @param visitorSymbolTable the symbol table
     */
    public ArmrPatchStructureValidator(final Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
    }

    /**
     * Verifies that the patch follows the correct structure
     *
     * @return the {@link ArmrPatchType} inferred from structure
     * @throws InvalidArmrRuleException if the field is in an invalid format
     */
    public ArmrPatchType validatePatchStructure() throws InvalidArmrRuleException {
        //Map must have mandatory fields
        if (!keySetContainsAllKeys(ArmrPatchConstants.MANDATORY_PATCH_FIELDS)) {
            // The checks run in a fixed order (mandatory fields, one location, known keys), so
            // only the first failure is reported.
            throw new InvalidArmrRuleException("missing one of the patch elements: " + ArmrPatchConstants.MANDATORY_PATCH_FIELDS);
        }

        //Map must have exactly one location related field
        if (!keySetContainsExactlyOneOf(ArmrPatchConstants.PATCH_LOCATION_FIELDS)) {
            // Zero location fields and two or more are both rejected.
            throw new InvalidArmrRuleException(
                    "invalid location specifier, patch must contain only one of " + ArmrPatchConstants.PATCH_LOCATION_FIELDS);
        }

        //Map can only have known fields
        final ArmrList possiblePatchKeys = ArmrPatchConstants.MANDATORY_PATCH_FIELDS.addAll(ArmrPatchConstants.PATCH_LOCATION_FIELDS);
        // The allowed keys are the mandatory fields together with the location fields.
        if (keySetContainsInvalidKey(possiblePatchKeys)) {
            throw new InvalidArmrRuleException(
                    "unsupported element found. All patch elements must be one of " + possiblePatchKeys);
        }

        // The earlier check guarantees exactly one location key, so a key is always found here.
        return ArmrPatchType.fromArmrString(deduceLocationKey());
    }

    private ArmrConstant deduceLocationKey() {
        ArmrConstant locationKey = null;
        // Keys are matched by their string form in list order, and the cast expects every listed
        // key to be an ArmrConstant.
        for (final ArmrObject key : ArmrPatchConstants.PATCH_LOCATION_FIELDS.getArmrObjects()) {
            if (visitorSymbolTable.containsKey(key.toString())) {
                locationKey = (ArmrConstant) key;
                break;
            }
        }

        // Null only when no location field is present.
        return locationKey;
    }
}
