package renlera.impl.core.validation;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.impl.core.ArmrOptions;
import renlera.impl.core.InvalidArmrRuleException;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the named options of a declaration against its ArmrOptions and fills in the defaults of
 * the options not given.
 */
public class ArmrConfigMapValidator {

    /**
     * Checks one option value.
     */
    public interface ConfigValueValidator {
        /**
         * @return the value to keep, null when the value is invalid
         */
        ArmrObject test(ArmrObject obj);
    }

    private final ArmrOptions options;

    public ArmrConfigMapValidator(ArmrOptions options) {
        this.options = options;
    }

    /**
     * @param target  the declaration the options belong to
     * @param entries the named values given to it; other entries are rejected
     * @return the checked options followed by the defaults of the missing ones
     */
    public ArmrList validateConfigMap(ArmrConstant target, ArmrObject[] entries) throws InvalidArmrRuleException {
        List<ArmrObject> result = new ArrayList<>();
        List<ArmrConstant> given = new ArrayList<>();
        for (ArmrObject entry : entries) {
            if (!(entry instanceof ArmrNamedValue)) {
                throw new InvalidArmrRuleException("\"" + target + "\" options must be named values, found: " + entry);
            }
            ArmrNamedValue option = (ArmrNamedValue) entry;
            ConfigValueValidator validator = options.getOptionValidator(option.getName());
            if (validator == null || !options.getAllConfigsForTarget(target).contains(option.getName())) {
                throw new InvalidArmrRuleException("unknown \"" + target + "\" option \"" + option.getName() + "\"");
            }
            if (given.contains(option.getName())) {
                throw new InvalidArmrRuleException("duplicate \"" + target + "\" option \"" + option.getName() + "\"");
            }
            ArmrObject value = validator.test(option.getArmrObject());
            if (value == null) {
                throw new InvalidArmrRuleException("invalid value for \"" + target + "\" option \"" + option.getName()
                        + "\": " + option.getArmrObject());
            }
            given.add(option.getName());
            result.add(new ArmrNamedValue(option.getName(), value));
        }
        for (ArmrConstant key : options.getAllConfigsForTarget(target)) {
            ArmrObject defaultValue = options.getDefaults(key);
            if (!given.contains(key) && defaultValue != null) {
                result.add(new ArmrNamedValue(key, defaultValue));
            }
        }
        return new ArmrList(result.toArray(new ArmrObject[0]));
    }
}
