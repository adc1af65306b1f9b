/*
 * Supplies filesystem settings to the shared action validator by passing the FILESYSTEM rule type
 * to the parent constructor and reporting allow, detect and protect as its permitted action keys.
 */
package renlera.impl.filesystem.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrFileSystemActionValidator extends ArmrActionValidator2_0Plus {

    private static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(
            ArmrGeneralConstants.ALLOW_KEY,
            ArmrGeneralConstants.DETECT_KEY,
            ArmrGeneralConstants.PROTECT_KEY);

    public ArmrFileSystemActionValidator(final Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.FILESYSTEM);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        // Every call returns the same fixed-size list, built once by Arrays.asList, so callers
        // cannot add or remove entries.
        return SUPPORTED_ACTIONS;
    }
}
