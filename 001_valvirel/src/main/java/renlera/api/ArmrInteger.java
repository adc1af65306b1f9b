package renlera.api;

public class ArmrInteger implements ArmrObject {

    public static final ArmrInteger TWO = new ArmrInteger(2);

    private final int value;

    public ArmrInteger(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    public boolean isLessThan(ArmrInteger other) {
        return value < other.value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrInteger && value == ((ArmrInteger) other).value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
