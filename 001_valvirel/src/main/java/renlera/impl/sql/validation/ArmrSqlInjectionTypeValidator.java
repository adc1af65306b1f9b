package renlera.impl.sql.validation;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrNamedValueIterator;
import renlera.api.sql.ArmrSqlInjectionType;
import renlera.impl.constants.ArmrSqlConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.FirstClassRuleObjectValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Checks injection(successful-attempt, failed-attempt, permit: query-provided): at least one of
 * the two attempt kinds, followed by named configuration values.
 */
public class ArmrSqlInjectionTypeValidator implements FirstClassRuleObjectValidator {

    private final Map<String, ArmrObject> visitorSymbolTable;

    public ArmrSqlInjectionTypeValidator(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    public ArmrSqlInjectionType validateInjectionType() throws InvalidArmrRuleException {
        ArmrObject injection = visitorSymbolTable.get(ArmrSqlConstants.INJECTION_KEY.toString());
        if (!(injection instanceof ArmrList)) {
            throw new InvalidArmrRuleException("missing mandatory \"" + ArmrSqlConstants.INJECTION_KEY + "\" declaration");
        }
        boolean successful = false;
        boolean failed = false;
        final List<ArmrNamedValue> configuration = new ArrayList<>();
        for (ArmrObject entry : ((ArmrList) injection).getArmrObjects()) {
            if (ArmrSqlConstants.SUCCESSFUL_ATTEMPT_KEY.equals(entry)) {
                successful = true;
            } else if (ArmrSqlConstants.FAILED_ATTEMPT_KEY.equals(entry)) {
                failed = true;
            } else if (entry instanceof ArmrNamedValue) {
                configuration.add((ArmrNamedValue) entry);
            } else {
                throw new InvalidArmrRuleException("unrecognized \"" + ArmrSqlConstants.INJECTION_KEY + "\" parameter \"" + entry + "\"");
            }
        }
        if (!successful && !failed) {
            throw new InvalidArmrRuleException("\"" + ArmrSqlConstants.INJECTION_KEY + "\" requires \""
                    + ArmrSqlConstants.SUCCESSFUL_ATTEMPT_KEY + "\" and/or \"" + ArmrSqlConstants.FAILED_ATTEMPT_KEY + "\"");
        }
        final ArmrBoolean onSuccessful = ArmrBoolean.valueOf(successful);
        final ArmrBoolean onFailed = ArmrBoolean.valueOf(failed);
        return new ArmrSqlInjectionType() {
            @Override
            public ArmrBoolean onSuccessfulAttempt() {
                return onSuccessful;
            }

            @Override
            public ArmrBoolean onFailedAttempt() {
                return onFailed;
            }

            @Override
            public ArmrNamedValueIterator getConfigurationIterator() {
                return new ArmrNamedValueIterator() {
                    private int next;

                    @Override
                    public ArmrBoolean hasNext() {
                        return ArmrBoolean.valueOf(next < configuration.size());
                    }

                    @Override
                    public ArmrNamedValue next() {
                        return configuration.get(next++);
                    }
                };
            }

            @Override
            public boolean equals(Object o) {
                return o instanceof ArmrSqlInjectionType && onSuccessful == ((ArmrSqlInjectionType) o).onSuccessfulAttempt()
                        && onFailed == ((ArmrSqlInjectionType) o).onFailedAttempt() && toString().equals(o.toString());
            }

            @Override
            public int hashCode() {
                return toString().hashCode();
            }

            @Override
            public String toString() {
                return ArmrSqlConstants.INJECTION_KEY + "(successful: " + onSuccessful + ", failed: " + onFailed
                        + ", " + configuration + ")";
            }
        };
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return Arrays.asList(ArmrSqlConstants.INJECTION_KEY);
    }
}
