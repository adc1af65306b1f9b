package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * Severity of an action, from lowest to highest; the names are those CefSeverity reads.
 */
public enum ArmrSeverity implements ArmrObject {
    LOW("Low"),
    MEDIUM("Medium"),
    HIGH("High"),
    VERY_HIGH("Very-High");

    private final ArmrConstant name;

    ArmrSeverity(String name) {
        this.name = new ArmrConstant(name);
    }

    public ArmrConstant getName() {
        return name;
    }

    /**
     * Returns null for an unknown name.
     */
    public static ArmrSeverity fromConstant(ArmrConstant name) {
        for (ArmrSeverity value : values()) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
