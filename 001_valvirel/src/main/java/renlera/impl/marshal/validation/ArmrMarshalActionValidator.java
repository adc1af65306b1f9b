/*
 * Restricts the actions a MARSHAL rule may declare by giving the shared 2.0+ action validator the
 * MARSHAL rule type and answering its allowed-key query with one fixed list.
 */
package renlera.impl.marshal.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The ArmrMarshalActionValidator class is used to validate actions within an ArmrRule of type MARSHAL.
 */
public class ArmrMarshalActionValidator extends ArmrActionValidator2_0Plus {

    /**
     * Only detect and protect are accepted here. Unlike the library list, allow is left out, and
     * the fixed-size list rejects additions.
     */
    private static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(ArmrGeneralConstants.DETECT_KEY,
            ArmrGeneralConstants.PROTECT_KEY);

    public ArmrMarshalActionValidator(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.MARSHAL);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
