package renlera.api.http.matchers;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * Built-in value patterns. Instances are singletons, so they may be compared by identity.
 */
public final class ArmrPatternMatcher implements ArmrObject, ArmrHttpMatcherType {

    public static final ArmrPatternMatcher ALPHANUMERIC = new ArmrPatternMatcher("alphanumeric");
    public static final ArmrPatternMatcher INTEGER = new ArmrPatternMatcher("integer");
    public static final ArmrPatternMatcher INTEGER_POSITIVE = new ArmrPatternMatcher("integer-positive");
    public static final ArmrPatternMatcher INTEGER_UNSIGNED = new ArmrPatternMatcher("integer-unsigned");
    public static final ArmrPatternMatcher HTML_ATTRIBUTE_UNQUOTED = new ArmrPatternMatcher("html-attribute-unquoted");
    public static final ArmrPatternMatcher HTML_TEXT = new ArmrPatternMatcher("html-text");
    public static final ArmrPatternMatcher HTML_NO_SINGLE_QUOTES = new ArmrPatternMatcher("html-no-single-quotes");
    public static final ArmrPatternMatcher HTML_NO_DOUBLE_QUOTES = new ArmrPatternMatcher("html-no-double-quotes");
    public static final ArmrPatternMatcher SQL_NO_SINGLE_QUOTES = new ArmrPatternMatcher("sql-no-single-quotes");
    public static final ArmrPatternMatcher SQL_NO_DOUBLE_QUOTES = new ArmrPatternMatcher("sql-no-double-quotes");

    private static final ArmrPatternMatcher[] VALUES = {
            ALPHANUMERIC, INTEGER, INTEGER_POSITIVE, INTEGER_UNSIGNED, HTML_ATTRIBUTE_UNQUOTED, HTML_TEXT,
            HTML_NO_SINGLE_QUOTES, HTML_NO_DOUBLE_QUOTES, SQL_NO_SINGLE_QUOTES, SQL_NO_DOUBLE_QUOTES
    };

    private final ArmrConstant name;

    private ArmrPatternMatcher(String name) {
        this.name = new ArmrConstant(name);
    }

    @Override
    public ArmrConstant getName() {
        return name;
    }

    /**
     * Returns null for an unknown name.
     */
    public static ArmrPatternMatcher fromConstant(ArmrConstant name) {
        for (ArmrPatternMatcher matcher : VALUES) {
            if (matcher.name.equals(name)) {
                return matcher;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
