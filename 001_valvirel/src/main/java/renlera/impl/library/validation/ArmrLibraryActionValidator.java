/*
 * Restricts the actions a LIBRARY rule may declare by giving the shared 2.0+ action validator the
 * LIBRARY rule type and answering its allowed-key query with one fixed list of three action keys.
 */
package renlera.impl.library.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The ArmrLibraryActionValidator class is used to validate actions within an ArmrRule of type LIBRARY.
 */
public class ArmrLibraryActionValidator extends ArmrActionValidator2_0Plus {

    /**
     * This is a fixed-size list from Arrays.asList that every instance shares and returns as is,
     * so adding or removing entries throws UnsupportedOperationException.
     */
    private static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(ArmrGeneralConstants.ALLOW_KEY,
            ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY);

    public ArmrLibraryActionValidator(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.LIBRARY);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
