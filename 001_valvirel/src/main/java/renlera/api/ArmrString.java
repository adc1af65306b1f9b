package renlera.api;

/**
 * A quoted string value.
 */
public class ArmrString implements ArmrObject, Comparable<ArmrString> {

    private final String value;

    public ArmrString(String value) {
        this.value = value;
    }

    public int length() {
        return value.length();
    }

    public boolean startsWith(ArmrString prefix) {
        return value.startsWith(prefix.value);
    }

    public int indexOf(char c) {
        return value.indexOf(c);
    }

    public ArmrString substring(int beginIndex) {
        return new ArmrString(value.substring(beginIndex));
    }

    public ArmrString substring(int beginIndex, int endIndex) {
        return new ArmrString(value.substring(beginIndex, endIndex));
    }

    public ArmrBoolean isEmpty() {
        return ArmrBoolean.valueOf(value.isEmpty());
    }

    /**
     * The value as written in ARMR text: quoted, with inner quotes escaped.
     */
    public String formatted() {
        return '"' + value.replace("\"", "\\\"") + '"';
    }

    @Override
    public int compareTo(ArmrString other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ArmrString && value.equals(((ArmrString) other).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
