package valvirel.core.jaf;

/**
 * The kinds of ';'-separated segments in a tainted rule parameter: "source=a,b" names the taint
 * sources, a segment with '=' holds "name=value" settings, and any other segment is the single
 * value.
 */
public enum ParameterType {
    SINGLE_VALUE,
    TAINT_SOURCE,
    CONFIG_MAP;

    private static final String TAINT_SOURCE_PREFIX = "source=";

    public static ParameterType getParameterType(String segment) {
        if (segment.startsWith(TAINT_SOURCE_PREFIX)) {
            return TAINT_SOURCE;
        }
        return (segment.indexOf('=') >= 0) ? CONFIG_MAP : SINGLE_VALUE;
    }

    public boolean hasMapData() {
        return this == CONFIG_MAP;
    }

    public boolean hasListData() {
        return this == TAINT_SOURCE;
    }
}
