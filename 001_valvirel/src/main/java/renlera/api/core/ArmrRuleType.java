package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * Rule kinds; the name is the keyword that starts and (with "end") closes a rule.
 */
public enum ArmrRuleType implements ArmrObject {
    HTTP("http"),
    SQL("sql"),
    FILESYSTEM("filesystem"),
    PROCESS("process"),
    SOCKET("socket"),
    DNS("dns"),
    LIBRARY("library"),
    MARSHAL("marshal"),
    PATCH("patch"),
    SANITIZATION("sanitization");

    private final ArmrConstant name;

    ArmrRuleType(String name) {
        this.name = new ArmrConstant(name);
    }

    public ArmrConstant getName() {
        return name;
    }

    /**
     * @throws IllegalArgumentException for an unknown name
     */
    public static ArmrRuleType fromConstant(ArmrConstant name) {
        for (ArmrRuleType value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        throw new IllegalArgumentException("unknown rule type: " + name);
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
