package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * What an action with attribute does to its target.
 */
public enum ArmrActionAttribute implements ArmrObject {
    SECURE("secure"),
    UPGRADE_TLS("upgrade-tls"),
    SET_HEADER("set-header");

    private final ArmrConstant name;

    ArmrActionAttribute(String name) {
        this.name = new ArmrConstant(name);
    }

    public ArmrConstant getName() {
        return name;
    }

    /**
     * Returns null for an unknown name.
     */
    public static ArmrActionAttribute fromConstant(ArmrConstant name) {
        for (ArmrActionAttribute value : values()) {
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
