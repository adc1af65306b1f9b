package renlera.impl.marshal.validators.v2;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrRuleType;
import renlera.impl.constants.ArmrGeneralConstants;
import renlera.impl.constants.ArmrMarshalConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.Validatable;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;
import renlera.impl.core.validation.ArmrValidatorBase;
import renlera.impl.core.validation.FirstClassRuleObjectValidator;
import renlera.impl.core.validation.RuleNameValidator;
import renlera.impl.core.validation.TargetOSValidator;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.impl.marshal.ArmrMarshalRuleBuilder;
import renlera.impl.marshal.validation.ArmrMarshalActionValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Validator for marshal rules from v2_0 on:
 * deserialize(java) with at least one of rce() and dos(), and an action.
 */
public class ArmrMarshalValidator2_0 implements Validatable {

    protected final ArmrMarshalRuleBuilder builder = new ArmrMarshalRuleBuilder();

    private final Map<String, ArmrObject> visitorSymbolTable;
    private final TargetOSValidator targetOSValidator;
    private final ArmrRuleStructureValidator2_0Plus structureValidator;
    private final RuleNameValidator ruleNameValidator;
    private final DeserializeValidator deserializeValidator;
    private final ArmrMarshalActionValidator actionValidator;

    public ArmrMarshalValidator2_0(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        ArmrObject ruleObject = visitorSymbolTable.get(ArmrMarshalConstants.MARSHAL_KEY.toString());
        targetOSValidator = new TargetOSValidator(ArmrInterpreterUtils.findArmrNamedValue(ArmrGeneralConstants.OS_KEY, ruleObject));
        structureValidator = new ArmrRuleStructureValidator2_0Plus(visitorSymbolTable, ArmrRuleType.MARSHAL);
        ruleNameValidator = new RuleNameValidator(ruleObject);
        deserializeValidator = new DeserializeValidator(visitorSymbolTable.get(ArmrMarshalConstants.DESERIALIZE_KEY.toString()));
        actionValidator = new ArmrMarshalActionValidator(visitorSymbolTable);
    }

    @Override
    public ArmrMarshalRuleBuilder validate() throws InvalidArmrRuleException {
        structureValidator.feedValidators(deserializeValidator, actionValidator);
        structureValidator.validateAllowedDeclarations();
        ArmrBoolean rce = ArmrBoolean.valueOf(visitorSymbolTable.containsKey(ArmrMarshalConstants.RCE_KEY.toString()));
        ArmrBoolean dos = ArmrBoolean.valueOf(visitorSymbolTable.containsKey(ArmrMarshalConstants.DOS_KEY.toString()));
        if (!rce.toBoolean() && !dos.toBoolean()) {
            throw new InvalidArmrRuleException("marshal rule requires \"" + ArmrMarshalConstants.RCE_KEY + "\" and/or \""
                    + ArmrMarshalConstants.DOS_KEY + "\"");
        }
        return builder.addRuleName(ruleNameValidator.validateRuleName())
                .addDeserializeTypes(deserializeValidator.validateDeserializeTypes())
                .addRemoteCodeExecution(rce)
                .addDenialOfService(dos)
                .addAction(actionValidator.validateArmrAction())
                .addTargetOSList(targetOSValidator.validateTargetOSList());
    }

    private static final class DeserializeValidator extends ArmrValidatorBase implements FirstClassRuleObjectValidator {

        DeserializeValidator(ArmrObject deserializeObject) {
            super(deserializeObject);
        }

        ArmrList validateDeserializeTypes() throws InvalidArmrRuleException {
            return validateIsArmrListOfNonEmptyEntries("\"" + ArmrMarshalConstants.DESERIALIZE_KEY + "\" declaration");
        }

        @Override
        protected void validateListEntry(ArmrObject entry, String entryContext) throws InvalidArmrRuleException {
            if (!(entry instanceof ArmrConstant)) {
                throw new InvalidArmrRuleException(entryContext + " list entries must be constants");
            }
        }

        @Override
        public List<ArmrConstant> allowedKeys() {
            return Arrays.asList(ArmrMarshalConstants.DESERIALIZE_KEY, ArmrMarshalConstants.RCE_KEY, ArmrMarshalConstants.DOS_KEY);
        }
    }
}
