package renlera.api.http.matchers;

import renlera.api.ArmrConstant;
import renlera.api.ArmrObject;

/**
 * The HTTP methods a method validation rule accepts. Instances are singletons.
 */
public final class ArmrHttpMethodMatcher implements ArmrObject, ArmrHttpMatcherType {

    public static final ArmrHttpMethodMatcher GET = new ArmrHttpMethodMatcher("GET");
    public static final ArmrHttpMethodMatcher HEAD = new ArmrHttpMethodMatcher("HEAD");
    public static final ArmrHttpMethodMatcher POST = new ArmrHttpMethodMatcher("POST");
    public static final ArmrHttpMethodMatcher PUT = new ArmrHttpMethodMatcher("PUT");
    public static final ArmrHttpMethodMatcher DELETE = new ArmrHttpMethodMatcher("DELETE");
    public static final ArmrHttpMethodMatcher OPTIONS = new ArmrHttpMethodMatcher("OPTIONS");
    public static final ArmrHttpMethodMatcher TRACE = new ArmrHttpMethodMatcher("TRACE");
    public static final ArmrHttpMethodMatcher CONNECT = new ArmrHttpMethodMatcher("CONNECT");
    public static final ArmrHttpMethodMatcher PATCH = new ArmrHttpMethodMatcher("PATCH");

    private static final ArmrHttpMethodMatcher[] VALUES = {GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE, CONNECT, PATCH};

    private final ArmrConstant name;

    private ArmrHttpMethodMatcher(String name) {
        this.name = new ArmrConstant(name);
    }

    @Override
    public ArmrConstant getName() {
        return name;
    }

    /**
     * Case-insensitive; returns null for an unknown method.
     */
    public static ArmrHttpMethodMatcher fromConstant(ArmrConstant name) {
        for (ArmrHttpMethodMatcher matcher : VALUES) {
            if (matcher.name.toString().equalsIgnoreCase(String.valueOf(name))) {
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
