package renlera.api;

import renlera.utils.ObjectUtils;

/**
 * A name: value pair.
 */
public class ArmrNamedValue implements ArmrObject {

    private final ArmrConstant name;
    private final ArmrObject armrObject;

    public ArmrNamedValue(ArmrConstant name, ArmrObject armrObject) {
        this.name = name;
        this.armrObject = armrObject;
    }

    public ArmrConstant getName() {
        return name;
    }

    public ArmrObject getArmrObject() {
        return armrObject;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ArmrNamedValue)) {
            return false;
        }
        ArmrNamedValue otherValue = (ArmrNamedValue) other;
        return ObjectUtils.equals(name, otherValue.name) && ObjectUtils.equals(armrObject, otherValue.armrObject);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(name, armrObject);
    }

    @Override
    public String toString() {
        return name + ": " + armrObject;
    }
}
