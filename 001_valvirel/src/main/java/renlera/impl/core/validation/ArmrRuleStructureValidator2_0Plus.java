/*
 * Rejects any symbol table key that is neither the rule type's name nor a key allowed by one of
 * the fed validators. Validators must be added with feedValidators before
 * validateAllowedDeclarations runs, otherwise only the type's name passes.
 */
package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class ArmrRuleStructureValidator2_0Plus {
    
    private final Map<String, ArmrObject> visitorSymbolTable;
    private final ArmrRuleType type;
    private final ArrayList<FirstClassRuleObjectValidator> validators;

    public ArmrRuleStructureValidator2_0Plus(Map<String, ArmrObject> visitorSymbolTable, ArmrRuleType type) {
        this.visitorSymbolTable = visitorSymbolTable;
        this.type = type;
        this.validators = new ArrayList<>();
    }

    public void feedValidators(FirstClassRuleObjectValidator...validators) {
        this.validators.addAll(Arrays.asList(validators));
    }

    public void validateAllowedDeclarations() throws InvalidArmrRuleException {
        for (String key : visitorSymbolTable.keySet()) {
            // The loop stops at the first unknown key, so each call reports only one bad
            // declaration.
            if (!isAllowedKey(key, this.validators))
                throw new InvalidArmrRuleException("\"" + key + "\" is not a recognized declaration");
        }
    }

    private boolean isAllowedKey(String key, ArrayList<FirstClassRuleObjectValidator> validators) {
        if (this.type.getName().toString().equals(key)) return true;
        for (FirstClassRuleObjectValidator validator : validators) {
            for (ArmrConstant allowedKey : validator.allowedKeys()) {
                // Keys are compared by their string form, so feeding in an ArmrInputValidator lets
                // the name of INPUT_KEY through.
                if (allowedKey.toString().equals(key)) return true;
            }
        }
        return false;
    }
    
}
