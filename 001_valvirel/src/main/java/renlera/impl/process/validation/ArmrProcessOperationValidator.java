package renlera.impl.process.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrProcessConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.FirstClassRuleObjectValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Declares the operation keys a Process rule may contain and checks that the mandatory execute key
 * is present.
 */
public class ArmrProcessOperationValidator implements FirstClassRuleObjectValidator {

    private final Map<String, ArmrObject> visitorSymbolTable;

    public ArmrProcessOperationValidator(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    /**
     * This method ensures that at least the <code>execute</code> key is declared in an ARMR Process rule.
     *
     * @throws InvalidArmrRuleException if the symbol table does not have at least <code>execute</code> declared.
     */
    public void checkExecuteOperation() throws InvalidArmrRuleException {
        // A key mapped to null is treated the same as an absent key.
        if (visitorSymbolTable.get(ArmrProcessConstants.EXECUTE_KEY.toString()) == null) {
            throw new InvalidArmrRuleException("Missing \"execute\" declaration for ARMR process model");
        }
    }

    /**
     * This method returns all the keys allowed in the ARMR Process rule.
     *
     * @return a non-null fixed-size list of ArmrConstants containing the legal operations in an ARMR Process rule.
     */
    @Override
    public List<ArmrConstant> allowedKeys() {
        // Each call builds a new list, so one caller cannot affect what another receives.
        return Arrays.asList(new ArmrConstant[]{ArmrProcessConstants.EXECUTE_KEY});
    }
}
