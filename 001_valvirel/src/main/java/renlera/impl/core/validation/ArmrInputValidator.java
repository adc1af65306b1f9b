/*
 * Reads the input declaration from a rule's symbol table and turns its list of constants into
 * ArmrInput values, failing on any name that ArmrInput does not recognize. It also reports
 * INPUT_KEY as the only declaration key it accepts, which the rule structure check uses.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.sql.ArmrInput;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrInputValidator extends ArmrValidatorBase implements FirstClassRuleObjectValidator {

    public ArmrInputValidator(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable.get(ArmrGeneralConstants.INPUT_KEY.toString()));
    }

    public ArmrList validateDataInputs() throws InvalidArmrRuleException {
        // With no input entry in the symbol table, the rule declares no inputs and the empty list
        // is returned.
        if (validatableObject == null) return ArmrList.EMPTY;
        ArmrList inputs = validateIsArmrListOfNonEmptyEntries("\"" + ArmrGeneralConstants.INPUT_KEY + "\" declaration");
        ArmrInput[] inputArray = new ArmrInput[inputs.size()];
        for (int i = 0; i < inputs.size(); i++) {
            ArmrConstant inputName = (ArmrConstant) inputs.getArmrObject(i);
            // A null from valueOf marks an unknown name; the array slot is filled and checked in
            // one step.
            if ((inputArray[i] = ArmrInput.valueOf(inputName)) == null) {
                throw new InvalidArmrRuleException("unrecognized parameter \"" + inputName + "\" for ARMR rule");
            }
        }
        return new ArmrList(inputArray);
    }

    @Override
    protected void validateListEntry(ArmrObject entry, String entryContext) throws InvalidArmrRuleException {
        if (!(entry instanceof ArmrConstant)) {
            throw new InvalidArmrRuleException(entryContext + " list entries must be constants");
        }
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return Arrays.asList(new ArmrConstant[]{ArmrGeneralConstants.INPUT_KEY});
    }
}
