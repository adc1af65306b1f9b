package renlera.impl.library.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrLibraryConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.FirstClassRuleObjectValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Used to validate operations for LIBRARY type ARMR models at the visitor level.
 */
public class ArmrLibraryOperationValidator implements FirstClassRuleObjectValidator {
    private final Map<String, ArmrObject> visitorSymbolTable;

    public ArmrLibraryOperationValidator(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    /**
     * @throws InvalidArmrRuleException If it cannot find the load declaration, the ARMR model is invalid.
     */
    public void checkLoadOperation() throws InvalidArmrRuleException {
        // Only presence is checked here. Any non-null entry under the load key's toString() form
        // passes, whatever it holds.
        if (visitorSymbolTable.get(ArmrLibraryConstants.LOAD_KEY.toString()) == null) {
            throw new InvalidArmrRuleException("Missing \"load\" declaration for ARMR library model");
        }
    }

    public List<ArmrConstant> allowedKeys() {
        // A new one-element list is built on every call, so callers can't alter a shared copy.
        return Arrays.asList(ArmrLibraryConstants.LOAD_KEY);
    }
}
