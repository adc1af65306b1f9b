package renlera.api.core;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * What an action with attribute applies to.
 */
public enum ArmrActionTarget implements ArmrObject {
    CONNECTION("connection"),
    HTTP_RESPONSE("http-response");

    private final ArmrConstant name;

    ArmrActionTarget(String name) {
        this.name = new ArmrConstant(name);
    }

    public ArmrConstant getName() {
        return name;
    }

    /**
     * Returns null for an unknown name.
     */
    public static ArmrActionTarget fromConstant(ArmrConstant name) {
        for (ArmrActionTarget value : values()) {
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
