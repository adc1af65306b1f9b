/*
 * Returns the filesystem rule validator for a version. ArmrFileSystemValidator2_0 covers v2_0 and
 * every later version.
 */
package renlera.impl.factory;

import renlera.api.ArmrObject;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.Validatable;
import renlera.impl.filesystem.validators.v2.ArmrFileSystemValidator2_0;

import java.util.Map;

class ArmrFileSystemValidatorFactory {

    private ArmrFileSystemValidatorFactory() {}

    static Validatable createValidator(ArmrVersionImpl version,
                                       Map<String, ArmrObject> visitorSymbolTable) {
        if (version.greaterOrEqualThan(ArmrVersionImpl.v2_0))
            return new ArmrFileSystemValidator2_0(visitorSymbolTable);
        // Null tells the caller that versions before v2_0 have no filesystem validator.
        return null;
    }
}
