package renlera.impl.factory;

import renlera.api.ArmrObject;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.Validatable;
import renlera.impl.patch.validators.v1.ArmrPatchValidator1_1;
import renlera.impl.patch.validators.v1.ArmrPatchValidator1_2;
import renlera.impl.patch.validators.v1.ArmrPatchValidator1_3;
import renlera.impl.patch.validators.v1.ArmrPatchValidator1_5;
import renlera.impl.patch.validators.v2.ArmrPatchValidator2_1;
import renlera.impl.patch.validators.v2.ArmrPatchValidatorUpTo2_0;

import java.util.Map;

class ArmrPatchValidatorFactory {

    private ArmrPatchValidatorFactory() {}

    /**
     * Returns the appropriate validator for the PATCH rules
     *
     * @param version - The {@link ArmrVersionImpl}
     * @param visitorSymbolTable - The symbol table which will contain the rule's data
     * @return <code>null</code> No patch validator can match the current version. Otherwise, returns the patch validator for the current version.
     */
    static Validatable createValidator(ArmrVersionImpl version,
                                       Map<String, ArmrObject> visitorSymbolTable) {
        // Branches are tried in order, and the first match wins. The v1_0 to v1_2 range uses the
        // 1_1 validator.
        if (version.isWithinCompatibleRange(ArmrVersionImpl.v1_0, ArmrVersionImpl.v1_2)) {
                return new ArmrPatchValidator1_1(visitorSymbolTable);
        } else if (version.isWithinCompatibleRange(ArmrVersionImpl.v1_2, ArmrVersionImpl.v1_3)) {
                return new ArmrPatchValidator1_2(visitorSymbolTable);
        } else if (version.isWithinCompatibleRange(ArmrVersionImpl.v1_3, ArmrVersionImpl.v1_5)) {
                return new ArmrPatchValidator1_3(visitorSymbolTable);
        } else if (version.isWithinCompatibleRange(ArmrVersionImpl.v1_5, ArmrVersionImpl.v2_0)) {
                return new ArmrPatchValidator1_5(visitorSymbolTable);
        } else if (version.isWithinCompatibleRange(ArmrVersionImpl.v2_0, ArmrVersionImpl.v2_1)) {
            return new ArmrPatchValidatorUpTo2_0(visitorSymbolTable);
        } else if (version.greaterOrEqualThan(ArmrVersionImpl.v2_1)) {
            return new ArmrPatchValidator2_1(visitorSymbolTable);
        }
        // Reached only when no branch matches the version.
        return null;
    }
}
