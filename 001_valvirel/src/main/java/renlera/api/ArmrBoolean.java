package renlera.api;

/**
 * Only the two shared instances exist, so they may be compared by identity.
 */
public final class ArmrBoolean implements ArmrObject {

    public static final ArmrBoolean TRUE = new ArmrBoolean(true);
    public static final ArmrBoolean FALSE = new ArmrBoolean(false);

    private final boolean value;

    private ArmrBoolean(boolean value) {
        this.value = value;
    }

    public static ArmrBoolean valueOf(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean toBoolean() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
