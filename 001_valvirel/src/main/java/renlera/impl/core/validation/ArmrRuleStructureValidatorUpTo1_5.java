package renlera.impl.core.validation;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;

import java.util.Map;

/**
 * Key checks on the symbol table of an ARMR 1.x rule.
 */
public class ArmrRuleStructureValidatorUpTo1_5 {

    protected final Map<String, ArmrObject> visitorSymbolTable;

    public ArmrRuleStructureValidatorUpTo1_5(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    protected boolean keySetContainsAllKeys(ArmrList keys) {
        for (ArmrObject key : keys.getArmrObjects()) {
            if (!visitorSymbolTable.containsKey(key.toString())) {
                return false;
            }
        }
        return true;
    }

    protected boolean keySetContainsExactlyOneOf(ArmrList keys) {
        int found = 0;
        for (ArmrObject key : keys.getArmrObjects()) {
            if (visitorSymbolTable.containsKey(key.toString())) {
                found++;
            }
        }
        return found == 1;
    }

    /**
     * True when the symbol table holds a key that is not among validKeys.
     */
    protected boolean keySetContainsInvalidKey(ArmrList validKeys) {
        for (String key : visitorSymbolTable.keySet()) {
            boolean valid = false;
            for (ArmrObject validKey : validKeys.getArmrObjects()) {
                valid |= validKey.toString().equals(key);
            }
            if (!valid) {
                return true;
            }
        }
        return false;
    }
}
