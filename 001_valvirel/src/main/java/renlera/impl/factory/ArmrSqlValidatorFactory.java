/*
 * Chooses the SQL rule validator by ARMR version: ArmrSqlValidator2_0 for v2_0 or later, null for
 * anything earlier.
 */
package renlera.impl.factory;

import renlera.api.ArmrObject;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.Validatable;
import renlera.impl.sql.validators.v2.ArmrSqlValidator2_0;

import java.util.Map;

public class ArmrSqlValidatorFactory {

    public static Validatable createValidator(ArmrVersionImpl version, Map<String, ArmrObject> visitorSymbolTable) {
        return version.greaterOrEqualThan(ArmrVersionImpl.v2_0) ? new ArmrSqlValidator2_0(visitorSymbolTable) : null;
    }
}
