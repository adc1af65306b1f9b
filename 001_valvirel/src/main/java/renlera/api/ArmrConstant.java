package renlera.api;

import renlera.utils.ObjectUtils;

/**
 * An unquoted name, such as a rule type, an action or an operating system.
 */
public class ArmrConstant implements ArmrObject {

    private final String value;

    public ArmrConstant(String value) {
        this.value = value;
    }

    public ArmrString asArmrString() {
        return new ArmrString(value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrConstant && ObjectUtils.equals(value, ((ArmrConstant) other).value);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
