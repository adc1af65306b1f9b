package renlera.api.http.matchers;

import renlera.api.ArmrConstant;

/**
 * A built-in matcher of HTTP input validation rules.
 */
public interface ArmrHttpMatcherType {
    ArmrConstant getName();
}
