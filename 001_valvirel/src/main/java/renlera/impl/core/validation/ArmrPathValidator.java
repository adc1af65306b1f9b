package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.Map;

/**
 * Checks the path list of a declaration such as execute("/bin/sh", "/usr/bin/*").
 */
public class ArmrPathValidator {

    private final Map<String, ArmrObject> visitorSymbolTable;

    public ArmrPathValidator(Map<String, ArmrObject> visitorSymbolTable) {
        this.visitorSymbolTable = visitorSymbolTable;
    }

    /**
     * @return the list of path strings declared under key
     * @throws InvalidArmrRuleException when the declaration is missing, empty or holds anything
     *                                  but non-empty strings
     */
    public ArmrList validatePaths(ArmrConstant key, ArmrList targetOSList) throws InvalidArmrRuleException {
        ArmrObject paths = visitorSymbolTable.get(key.toString());
        if (!(paths instanceof ArmrList) || ((ArmrList) paths).isEmpty()) {
            throw new InvalidArmrRuleException("\"" + key + "\" declaration requires at least one path");
        }
        for (ArmrObject path : ((ArmrList) paths).getArmrObjects()) {
            if (!(path instanceof ArmrString) || ((ArmrString) path).length() == 0) {
                throw new InvalidArmrRuleException("\"" + key + "\" declaration entries must be non-empty strings");
            }
        }
        return (ArmrList) paths;
    }
}
