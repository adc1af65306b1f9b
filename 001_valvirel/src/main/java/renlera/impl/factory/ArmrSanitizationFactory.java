/*
 * Chooses the sanitization rule validator by ARMR version. From v2_2 on, a new
 * ArmrSanitiziationValidator2_2 is built over the symbol table, and below v2_2 the result is null.
 */
package renlera.impl.factory;

import renlera.api.ArmrObject;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.Validatable;
import renlera.impl.sanitization.validators.v2.ArmrSanitiziationValidator2_2;

import java.util.Map;

public class ArmrSanitizationFactory {

    public static Validatable createValidator(ArmrVersionImpl version, Map<String, ArmrObject> visitorSymbolTable) {
        return version.greaterOrEqualThan(ArmrVersionImpl.v2_2) ? new ArmrSanitiziationValidator2_2(visitorSymbolTable) : null;
    }
}
