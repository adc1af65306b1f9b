package renlera.impl.sql.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.validation.ArmrActionValidator2_0Plus;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Implementation for 2.0 api.
 */
public class ArmrSqlActionValidator extends ArmrActionValidator2_0Plus {

    /**
     * Fixed-size list from Arrays.asList, returned as is by allowedKeys, so every caller shares
     * this one list. Only allow, detect and protect are accepted.
     */
    private static final List<ArmrConstant> SUPPORTED_ACTIONS =
            Arrays.asList(ArmrGeneralConstants.ALLOW_KEY, ArmrGeneralConstants.DETECT_KEY, ArmrGeneralConstants.PROTECT_KEY);

    /**
     * @param visitorSymbolTable This is simply the symbol table that is shared among the visitor elements. It
     *                           is used to get the validated ParseTreeVisitor results.
     */
    public ArmrSqlActionValidator(Map<String, ArmrObject> visitorSymbolTable) {
        // Tags this validator with the SQL rule type for the shared 2.0+ action checks.
        super(visitorSymbolTable, ArmrRuleType.SQL);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return SUPPORTED_ACTIONS;
    }
}
