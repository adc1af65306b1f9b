/*
 * Works out whether a filesystem rule reads, writes or does neither from the keys in the symbol
 * table, then checks the rule's paths for that operation. validateOperation runs first, and its
 * result feeds validatePaths. validatePaths skips path checks for NOOP and otherwise passes the
 * operation name and target OS list to an ArmrPathValidator built over the same symbol table.
 */
package renlera.impl.filesystem.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.constants.ArmrFileSystemConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.ArmrPathValidator;
import renlera.impl.core.validation.FirstClassRuleObjectValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ArmrFileSystemOperationValidator implements FirstClassRuleObjectValidator {

    private final Map<String, ArmrObject> visitorSymbolTable;
    private final ArmrPathValidator pathValidator;

    public ArmrFileSystemOperationValidator(final Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
        this.pathValidator = new ArmrPathValidator(visitorSymbolTable);
    }

    public ArmrFileSystemOperation validateOperation() throws InvalidArmrRuleException {
        ArmrFileSystemOperation operation = null;
        // Only the presence of a key matters here; the value stored under read or write is never
        // inspected.
        if (visitorSymbolTable.containsKey(ArmrFileSystemConstants.READ_KEY.toString())) {
            operation = ArmrFileSystemOperation.READ;
        }
        if (visitorSymbolTable.containsKey(ArmrFileSystemConstants.WRITE_KEY.toString())) {
            // A table holding both the read and write keys throws here instead of choosing one of
            // them.
            if (operation != null) {
                throw new InvalidArmrRuleException("ARMR filesystem rules must contain only one of \"" + ArmrFileSystemConstants.READ_KEY + "\" or \"" + ArmrFileSystemConstants.WRITE_KEY + "\"");
            }
            return ArmrFileSystemOperation.WRITE;
        }
        // With neither key present the result is NOOP, so callers never get null.
        if (operation == null) {
            return ArmrFileSystemOperation.NOOP;
        } else {
            return ArmrFileSystemOperation.READ;
        }
    }

    public ArmrList validatePaths(final ArmrFileSystemOperation operation, final ArmrList targetOSList) throws InvalidArmrRuleException {
        // NOOP rules carry no paths, so the path validator is never consulted and the empty list
        // is returned.
        if (operation == ArmrFileSystemOperation.NOOP) {
            return ArmrList.EMPTY;
        }
        return pathValidator.validatePaths(operation.getName(), targetOSList);
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        // A new fixed-size list of the read and write keys is built on each call.
        return Arrays.asList(ArmrFileSystemConstants.READ_KEY, ArmrFileSystemConstants.WRITE_KEY);
    }
}
