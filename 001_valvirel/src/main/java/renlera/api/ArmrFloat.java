package renlera.api;

public class ArmrFloat implements ArmrObject {

    private final float value;

    public ArmrFloat(float value) {
        this.value = value;
    }

    public float toFloat() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrFloat && Float.compare(value, ((ArmrFloat) other).value) == 0;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
