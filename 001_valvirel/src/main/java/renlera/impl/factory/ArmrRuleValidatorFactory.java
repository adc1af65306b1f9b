package renlera.impl.factory;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.Validatable;
import renlera.impl.interpreter.ArmrSingleAppVisitor;

import java.util.Map;

public class ArmrRuleValidatorFactory {

    private ArmrRuleValidatorFactory() { }

    /**
     * Creates the appropriate {@link Validatable} instance for the
     * currently evaluated rule
     *
     * @param version            - The current ARMR version, <code>null</code> if version cannot be identified
     * @param visitorSymbolTable - The map to get the events from
     * @return <code>null</code> if cannot recognize the rule or cannot handle a rule with this ARMR version, otherwise returns the validator
     */
    public static Validatable createRuleValidator(ArmrVersionImpl version,
                                                  Map<String, ArmrObject> visitorSymbolTable) {
        ArmrConstant ruleStartName = ArmrSingleAppVisitor.getArmrRuleStartName(visitorSymbolTable);
        ArmrRuleType ruleType = null;

        // An unrecognised rule constant makes fromConstant throw. The exception is caught, so the
        // method returns null instead of failing.
        try { ruleType = ArmrRuleType.fromConstant(ruleStartName); }
        catch (IllegalArgumentException iae) { ruleType = null; }

        // This guard is needed because a switch on a null enum throws NullPointerException. It
        // also keeps the null version from reaching the sub-factories, which call methods on it.
        if (version != null && ruleType != null) {
            // There is no default branch, so a rule type not listed here falls through to null.
            // Each sub-factory can also return null for versions below its minimum.
            switch (ruleType) {
                case FILESYSTEM:
                    return ArmrFileSystemValidatorFactory.createValidator(version, visitorSymbolTable);
                case HTTP:
                    return ArmrHttpValidatorFactory.createValidator(version, visitorSymbolTable);
                case LIBRARY:
                    return ArmrLibraryValidatorFactory.createValidator(version, visitorSymbolTable);
                case PATCH:
                    return ArmrPatchValidatorFactory.createValidator(version, visitorSymbolTable);
                case PROCESS:
                    return ArmrProcessValidatorFactory.createValidator(version, visitorSymbolTable);
                case SQL:
                    return ArmrSqlValidatorFactory.createValidator(version, visitorSymbolTable);
                case MARSHAL:
                    return ArmrMarshalValidatorFactory.createValidator(version, visitorSymbolTable);
                case SOCKET:
                    return ArmrSocketValidatorFactory.createValidator(version, visitorSymbolTable);
                case DNS:
                    return ArmrDnsValidatorFactory.createValidator(version, visitorSymbolTable);
                case SANITIZATION:
                    return ArmrSanitizationFactory.createValidator(version, visitorSymbolTable);
            }
        }

        return null;
    }
}
