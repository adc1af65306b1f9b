package renlera.api;

import java.util.Arrays;

/**
 * An immutable list of values.
 */
public class ArmrList implements ArmrObject {

    public static final ArmrList EMPTY = new ArmrList();

    private final ArmrObject[] armrObjects;

    public ArmrList(ArmrObject... armrObjects) {
        this.armrObjects = armrObjects == null ? new ArmrObject[0] : armrObjects.clone();
    }

    public int size() {
        return armrObjects.length;
    }

    public boolean isEmpty() {
        return armrObjects.length == 0;
    }

    public ArmrObject getArmrObject(int index) {
        return armrObjects[index];
    }

    public ArmrObject[] getArmrObjects() {
        return armrObjects.clone();
    }

    /**
     * A new list with the entries of this list followed by those of other.
     */
    public ArmrList addAll(ArmrList other) {
        ArmrObject[] all = new ArmrObject[armrObjects.length + other.armrObjects.length];
        System.arraycopy(armrObjects, 0, all, 0, armrObjects.length);
        System.arraycopy(other.armrObjects, 0, all, armrObjects.length, other.armrObjects.length);
        return new ArmrList(all);
    }

    public boolean contains(ArmrObject armrObject) {
        for (ArmrObject element : armrObjects) {
            if (element == null ? armrObject == null : element.equals(armrObject)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrList && Arrays.equals(armrObjects, ((ArmrList) other).armrObjects);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(armrObjects);
    }

    @Override
    public String toString() {
        return Arrays.toString(armrObjects);
    }
}
