package renlera.impl.factory;

import renlera.api.ArmrObject;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.Validatable;
import renlera.impl.http.validators.v1.ArmrHttpValidator1_4;
import renlera.impl.http.validators.v1.ArmrHttpValidator1_5;
import renlera.impl.http.validators.v1.ArmrHttpValidator1_6;
import renlera.impl.http.validators.v2.ArmrHttpValidator2_0;
import renlera.impl.http.validators.v2.ArmrHttpValidator2_1;
import renlera.impl.http.validators.v2.ArmrHttpValidator2_2;

import java.util.Map;

class ArmrHttpValidatorFactory {

    private ArmrHttpValidatorFactory() {}

    /**
     * Returns the appropriate validator for the HTTP rules
     *
     * @param version            - The {@link ArmrVersionImpl}
     * @param visitorSymbolTable - The symbol table which will contain the rule's data
     * @return A {@link Validatable} instance for the HTTP rules, <code>null</code> if the version doesn't support the rule, or it doesn't exist.
     */
    static Validatable createValidator(ArmrVersionImpl version,
                                       Map<String, ArmrObject> visitorSymbolTable) {
        // Branches are tried in order, so if a version matches two ranges, the earlier branch
        // wins. Each range ends at the version where the next one starts.
        if (version.isWithinCompatibleRange(ArmrVersionImpl.v1_4, ArmrVersionImpl.v1_5)) {
            return new ArmrHttpValidator1_4(visitorSymbolTable);
        } else if (version.isWithinCompatibleRange(ArmrVersionImpl.v1_5, ArmrVersionImpl.v1_6)) {
            return new ArmrHttpValidator1_5(visitorSymbolTable);
        } else if (version.isWithinCompatibleRange(ArmrVersionImpl.v1_6, ArmrVersionImpl.v2_0)) {
            return new ArmrHttpValidator1_6(visitorSymbolTable);
        } else if (version.isWithinCompatibleRange(ArmrVersionImpl.v2_0, ArmrVersionImpl.v2_1)) {
            return new ArmrHttpValidator2_0(visitorSymbolTable);
        } else if (version.isWithinCompatibleRange(ArmrVersionImpl.v2_1, ArmrVersionImpl.v2_2)) {
            return new ArmrHttpValidator2_1(visitorSymbolTable);
        } else if (version.greaterOrEqualThan(ArmrVersionImpl.v2_2)) {
            return new ArmrHttpValidator2_2(visitorSymbolTable);
        }
        // Reached only when no range matches, such as for a version before v1_4.
        return null;
    }
}
