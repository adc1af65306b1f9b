/*
 * Reuses the 1.5 patch validation unchanged except for the code check. For that check, the
 * constructor installs a 2.0 validator that reads the code and source-code entries from the symbol
 * table.
 */
package renlera.impl.patch.validators.v2;

import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrCodeValidator2_0;
import renlera.impl.patch.validators.v1.ArmrPatchValidator1_5;

import java.util.Map;

public class ArmrPatchValidatorUpTo2_0 extends ArmrPatchValidator1_5 implements Validatable {
    public ArmrPatchValidatorUpTo2_0(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable);
        // This runs after super returns, so it replaces any code validator the parent constructor
        // assigned.
        super.codeValidator = new ArmrCodeValidator2_0(
                visitorSymbolTable.get(ArmrGeneralConstants.CODE_KEY.toString()),
                visitorSymbolTable.get(ArmrGeneralConstants.SOURCE_CODE_KEY.toString())
        );
    }
}
