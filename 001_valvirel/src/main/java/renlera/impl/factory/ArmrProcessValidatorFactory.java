package renlera.impl.factory;

import renlera.api.ArmrObject;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.Validatable;
import renlera.impl.process.validators.v2.ArmrProcessValidator2_0;

import java.util.Map;

class ArmrProcessValidatorFactory {

    private ArmrProcessValidatorFactory() { }

    /**
     * Returns the appropriate validator for the PROCESS rules
     *
     * @param version            - The {@link ArmrVersionImpl }
     * @param visitorSymbolTable - The symbol table which will contain the rule's data
     * @return A {@link Validatable} instance for the PROCESS rules, <code>null</code> if the version doesn't support the rule, or it doesn't exist.
     */
    static Validatable createValidator(ArmrVersionImpl version,
                                       Map<String, ArmrObject> visitorSymbolTable) {
        // Process rules start at v2_0. Later versions reuse the 2_0 validator, and older ones get
        // null. The version must not be null.
        if (version.greaterOrEqualThan(ArmrVersionImpl.v2_0))
            return new ArmrProcessValidator2_0(visitorSymbolTable);
        return null;
    }
}
