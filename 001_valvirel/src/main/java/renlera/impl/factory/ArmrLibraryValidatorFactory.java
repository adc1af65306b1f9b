package renlera.impl.factory;

import renlera.api.ArmrObject;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.Validatable;
import renlera.impl.library.validators.v2.ArmrLibraryValidator2_0;

import java.util.Map;

class ArmrLibraryValidatorFactory {

    private ArmrLibraryValidatorFactory() {
    }

    /**
     * Returns the appropriate validator for the LIBRARY rules
     *
     * @param version            - The {@link ArmrVersionImpl }
     * @param visitorSymbolTable - The symbol table which will contain the rule's data
     * @return A {@link Validatable} instance for the LIBRARY rules, <code>null</code> if the version doesn't support the rule, or it doesn't exist.
     */
    static Validatable createValidator(ArmrVersionImpl version,
                                       Map<String, ArmrObject> visitorSymbolTable) {
        // Library rules start at v2_0. Any later version reuses the 2_0 validator, and older
        // versions get null. The version must not be null, since a method is called on it.
        if (version.greaterOrEqualThan(ArmrVersionImpl.v2_0)) {
            return new ArmrLibraryValidator2_0(visitorSymbolTable);
        }
        return null;
    }

}
