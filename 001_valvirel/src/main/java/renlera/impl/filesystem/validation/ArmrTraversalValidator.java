package renlera.impl.filesystem.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrFileSystemConstants;
import renlera.impl.core.InvalidArmrRuleException;
import renlera.impl.core.validation.ArmrValidatorBase;
import renlera.impl.core.validation.FirstClassRuleObjectValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Checks traversal(relative, absolute): the kinds of path traversal a filesystem rule looks for.
 */
public class ArmrTraversalValidator extends ArmrValidatorBase implements FirstClassRuleObjectValidator {

    private static final List<ArmrConstant> TRAVERSAL_OPTIONS =
            Arrays.asList(ArmrFileSystemConstants.RELATIVE_KEY, ArmrFileSystemConstants.ABSOLUTE_KEY);

    public ArmrTraversalValidator(Map<String, ArmrObject> visitorSymbolTable) {
        super(visitorSymbolTable.get(ArmrFileSystemConstants.TRAVERSAL_KEY.toString()));
    }

    /**
     * @return the declared options, empty when there is no traversal declaration
     */
    public List<ArmrConstant> validateTraversalOptions() throws InvalidArmrRuleException {
        if (validatableObject == null) {
            return Collections.emptyList();
        }
        ArmrList options = validateIsArmrListOfNonEmptyEntries("\"" + ArmrFileSystemConstants.TRAVERSAL_KEY + "\" declaration");
        List<ArmrConstant> result = new ArrayList<>();
        for (ArmrObject option : options.getArmrObjects()) {
            result.add((ArmrConstant) option);
        }
        return result;
    }

    @Override
    protected void validateListEntry(ArmrObject entry, String entryContext) throws InvalidArmrRuleException {
        if (!TRAVERSAL_OPTIONS.contains(entry)) {
            throw new InvalidArmrRuleException(entryContext + " entries must be one of " + TRAVERSAL_OPTIONS);
        }
    }

    @Override
    public List<ArmrConstant> allowedKeys() {
        return Arrays.asList(ArmrFileSystemConstants.TRAVERSAL_KEY);
    }
}
