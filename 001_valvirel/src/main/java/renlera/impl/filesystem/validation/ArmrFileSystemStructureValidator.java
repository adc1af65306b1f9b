package renlera.impl.filesystem.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.constants.ArmrFileSystemConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.ArmrRuleStructureValidator2_0Plus;

import java.util.List;
import java.util.Map;

/**
 * A filesystem rule either guards file operations (read or write with paths) or looks for path
 * traversal in the data of its inputs (traversal and input), never both.
 */
public class ArmrFileSystemStructureValidator extends ArmrRuleStructureValidator2_0Plus {

    public ArmrFileSystemStructureValidator(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable, ArmrRuleType.FILESYSTEM);
    }

    public void crossValidate(ArmrFileSystemOperation operation, List<ArmrConstant> traversalOptions,
                              ArmrList inputs, ArmrAction action) throws InvalidArmrRuleException {
        boolean traversal = !traversalOptions.isEmpty();
        if (traversal && operation != ArmrFileSystemOperation.NOOP) {
            throw new InvalidArmrRuleException("\"" + ArmrFileSystemConstants.TRAVERSAL_KEY + "\" cannot be combined with \""
                    + operation + "\"");
        }
        if (traversal && inputs.isEmpty()) {
            throw new InvalidArmrRuleException("\"" + ArmrFileSystemConstants.TRAVERSAL_KEY + "\" requires an \""
                    + ArmrFileSystemConstants.INPUT_KEY + "\" declaration");
        }
        if (!traversal && operation == ArmrFileSystemOperation.NOOP) {
            throw new InvalidArmrRuleException("filesystem rule requires one of \"" + ArmrFileSystemConstants.READ_KEY
                    + "\", \"" + ArmrFileSystemConstants.WRITE_KEY + "\" or \"" + ArmrFileSystemConstants.TRAVERSAL_KEY + "\"");
        }
    }
}
