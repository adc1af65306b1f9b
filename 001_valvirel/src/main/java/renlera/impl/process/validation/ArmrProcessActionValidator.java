package renlera.impl.process.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * ARMR interpreter support class to only permit the actions supported by the Process rule.
 */
public class ArmrProcessActionValidator extends ArmrActionValidator2_0Plus {

    // Lists of different actions
    private static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(ArmrGeneralConstants.ALLOW_KEY,
            ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY);

    public ArmrProcessActionValidator(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.PROCESS);
    }

    /**
     * Process rules accept only allow, detect and protect. This fixed-size list is shared by every
     * instance, so callers must not modify it.
     */
    @Override
    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
