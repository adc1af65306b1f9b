/*
 * Chooses the socket rule validator by ARMR version: ArmrSocketValidator2_1 for v2_1 and later,
 * null otherwise.
 */
package renlera.impl.factory;

import renlera.api.ArmrObject;
import renlera.impl.core.ArmrVersionImpl;
import renlera.impl.core.Validatable;
import renlera.impl.socket.validators.v2.ArmrSocketValidator2_1;

import java.util.Map;

public class ArmrSocketValidatorFactory {

    private ArmrSocketValidatorFactory() { }

    /**
     * version must not be null, because greaterOrEqualThan is called on it directly. The
     * dispatching factory checks this before calling.
     */
    public static Validatable createValidator(ArmrVersionImpl version, Map<String, ArmrObject> visitorSymbolTable) {
        if (version.greaterOrEqualThan(ArmrVersionImpl.v2_1))
            return new ArmrSocketValidator2_1(visitorSymbolTable);
        return null;
    }
}
