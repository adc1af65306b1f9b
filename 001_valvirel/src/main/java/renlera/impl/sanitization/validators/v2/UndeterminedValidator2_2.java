/*
 * Reads the undetermined declaration of a sanitize rule from the symbol table and turns it into an
 * ArmrUndeterminedImpl holding two flags: whether undetermined values count as safe and whether
 * they are logged. validate() rejects a missing or non-list declaration. It then scans the list's
 * named values for values and logging entries and checks each against its two allowed constants.
 * Entries of any other shape are passed over, and both flags start as TRUE, so an empty list
 * yields safe with logging on.
 */
package renlera.impl.sanitization.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.sanitization.ArmrUndetermined;
import renlera.impl.constants.ArmrSanitizationConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.FirstClassRuleObjectValidator;
import renlera.impl.sanitization.ArmrUndeterminedImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This validator checks the undetermined declaration of a sanitize rule
 * and reads its values and logging settings
 */
public class UndeterminedValidator2_2 implements FirstClassRuleObjectValidator {

    /**
     * Symbol table filled while visiting the rule, keyed by declaration name as a string, which is
     * why the lookup uses the key constant's toString().
     */
    private Map<String, ArmrObject> visitorSymbolTable;

    protected UndeterminedValidator2_2(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    /**
     * Each call builds a new result from the current symbol table, so it should run after the
     * table is filled.
     */
    public ArmrUndetermined validate() throws InvalidArmrRuleException {
        ArmrObject undeterminedObject = visitorSymbolTable.get(ArmrSanitizationConstants.UNDETERMINED_KEY.toString());
        if(undeterminedObject == null) {
            throw new InvalidArmrRuleException("missing mandatory \""
                    + ArmrSanitizationConstants.UNDETERMINED_KEY + "\" declaration");
        }

        if(!(undeterminedObject instanceof ArmrList)) {
            throw new InvalidArmrRuleException(ArmrSanitizationConstants.UNDETERMINED_KEY
                    + " must be followed by a list of values");
        }

        // Defaults kept when no valid values or logging entry is found.
        ArmrBoolean isSafe = ArmrBoolean.TRUE;
        ArmrBoolean shouldLog = ArmrBoolean.TRUE;

        // Items that are not named values, or whose value is not a constant, are skipped without
        // error. If a key repeats, the last entry wins: values safe followed by values unsafe
        // leaves isSafe FALSE.
        for(ArmrObject obj : ((ArmrList) undeterminedObject).getArmrObjects()) {
            if(obj instanceof ArmrNamedValue) {
                ArmrNamedValue config = (ArmrNamedValue)obj;
                if(config.getName().equals(ArmrSanitizationConstants.VALUES_KEY) && config.getArmrObject() instanceof ArmrConstant) {
                    // Get the value for the safety config:
                    ArmrConstant values = (ArmrConstant)config.getArmrObject();
                    if( !values.equals(ArmrSanitizationConstants.SAFE_KEY) &&
                            !values.equals(ArmrSanitizationConstants.UNSAFE_KEY)
                    ) {
                        throw new InvalidArmrRuleException("\"" +ArmrSanitizationConstants.VALUES_KEY +
                                "\" declaration in sanitize rule only supports \"" +ArmrSanitizationConstants.SAFE_KEY +
                                "\" or \"" + ArmrSanitizationConstants.UNSAFE_KEY + "\" constants as parameters");
                    }
                    // After the check above only SAFE_KEY or UNSAFE_KEY can reach here, so
                    // anything other than safe means FALSE.
                    isSafe = values.equals(ArmrSanitizationConstants.SAFE_KEY) ? ArmrBoolean.TRUE : ArmrBoolean.FALSE;
                }

                if(config.getName().equals(ArmrSanitizationConstants.LOGGING_KEY) && config.getArmrObject() instanceof ArmrConstant) {
                    ArmrConstant logging = (ArmrConstant)config.getArmrObject();
                    if( !logging.equals(ArmrSanitizationConstants.ON_KEY) &&
                            !logging.equals(ArmrSanitizationConstants.OFF_KEY)
                    ) {
                        throw new InvalidArmrRuleException("\"" +ArmrSanitizationConstants.LOGGING_KEY +
                                "\" declaration in sanitize rule only supports \"" + ArmrSanitizationConstants.ON_KEY +
                                "\" or \"" + ArmrSanitizationConstants.OFF_KEY + "\" constants as parameters");
                    }
                    shouldLog = logging.equals(ArmrSanitizationConstants.ON_KEY) ? ArmrBoolean.TRUE : ArmrBoolean.FALSE;
                }
            }
        }

        return new ArmrUndeterminedImpl(isSafe, shouldLog);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        // Only the undetermined key is accepted by this validator.
        return Arrays.asList(ArmrSanitizationConstants.UNDETERMINED_KEY);
    }
}
