package valvirel.core.armr.http;

import sylara.unsafe.Inaccessible;

/**
 * Map key of an input validation target: the request URI and the name of the validated input.
 */
@Inaccessible
final class InputValidationKey
{
    private final String uri;
    private final String name;

    private InputValidationKey(String uri, String name) {
        this.uri = uri;
        this.name = name;
    }

    static InputValidationKey keyFor(String uri, String name) {
        return new InputValidationKey(uri, name);
    }

    String getUri() {
        return uri;
    }

    String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InputValidationKey)) return false;
        InputValidationKey other = (InputValidationKey) o;
        return uri.equals(other.uri) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return 31 * uri.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return uri + ":" + name;
    }
}
