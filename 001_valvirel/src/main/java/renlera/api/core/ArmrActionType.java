package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * Action kinds, in the order of precedence used when rules are sorted.
 */
public enum ArmrActionType implements ArmrObject {
    PROTECT("protect"),
    CORRECT("correct"),
    ALLOW("allow"),
    DETECT("detect");

    private final ArmrConstant name;

    ArmrActionType(String name) {
        this.name = new ArmrConstant(name);
    }

    public ArmrConstant getName() {
        return name;
    }

    /**
     * @throws IllegalArgumentException for an unknown name
     */
    public static ArmrActionType fromConstant(ArmrConstant name) {
        for (ArmrActionType value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        throw new IllegalArgumentException("unknown action: " + name);
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
