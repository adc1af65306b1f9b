package renlera.impl.dns.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Action validator for DNS rules: only the protect, allow and detect keys are accepted as actions.
 */
public class ArmrDnsActionValidator extends ArmrActionValidator2_0Plus {

    /**
     * Every allowedKeys() call returns this same list. Arrays.asList gives a fixed-size list, so
     * add or remove throws, but set would change it for all callers.
     */
    private static final List<ArmrConstant> SUPPORTED_ACTIONS = Arrays.asList(
            ArmrGeneralConstants.PROTECT_KEY,
            ArmrGeneralConstants.ALLOW_KEY,
            ArmrGeneralConstants.DETECT_KEY
    );

    //Public constructors

    /**
     * Creates a <code>ArmrDnsActionValidator</code> with the given
     * visitorSymbolTable
     *
     * @param visitorSymbolTable - The map to get the events from
     */
    public ArmrDnsActionValidator(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.DNS);
    }

    //Enforced overrided methods

    @Override
    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
