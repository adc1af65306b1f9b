package renlera.impl.http;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.http.ArmrHttpInputValidation;
import renlera.api.http.ArmrHttpValidationType;
import renlera.utils.ObjectUtils;

public class ArmrHttpInputValidationImpl extends ArmrHttpInputValidation {

    private final ArmrHttpValidationType type;
    private final ArmrList targets;
    private final ArmrList builtInMatchers;
    private final ArmrString regexPattern;
    private final ArmrList omitRules;

    /**
     * @param targets      null when the whole input type is validated
     * @param regexPattern null when no regex was given
     */
    public ArmrHttpInputValidationImpl(ArmrHttpValidationType type, ArmrList targets, ArmrList builtInMatchers,
                                       ArmrString regexPattern, ArmrList omitRules) {
        this.type = type;
        this.targets = targets;
        this.builtInMatchers = builtInMatchers;
        this.regexPattern = regexPattern;
        this.omitRules = omitRules;
    }

    @Override
    public ArmrHttpValidationType getType() {
        return type;
    }

    @Override
    public ArmrList getTargets() {
        return targets;
    }

    @Override
    public ArmrList getBuiltInMatchers() {
        return builtInMatchers;
    }

    @Override
    public ArmrString getRegexPattern() {
        return regexPattern;
    }

    @Override
    public ArmrBoolean hasRegexPattern() {
        return ArmrBoolean.valueOf(regexPattern != null);
    }

    @Override
    public ArmrBoolean hasOmitRule() {
        return ArmrBoolean.valueOf(!omitRules.isEmpty());
    }

    @Override
    public ArmrBoolean hasTargets() {
        return ArmrBoolean.valueOf(targets != null);
    }

    @Override
    public ArmrList getOmitRules() {
        return omitRules;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ArmrHttpInputValidationImpl)) return false;
        ArmrHttpInputValidationImpl that = (ArmrHttpInputValidationImpl) o;
        return type == that.type && ObjectUtils.equals(targets, that.targets) && builtInMatchers.equals(that.builtInMatchers)
                && ObjectUtils.equals(regexPattern, that.regexPattern) && omitRules.equals(that.omitRules);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(type, targets, builtInMatchers, regexPattern, omitRules);
    }

    @Override
    public String toString() {
        return "validate(" + type + (targets == null ? "" : ": " + targets) + ", matchers: " + builtInMatchers
                + (regexPattern == null ? "" : ", regex: " + regexPattern.formatted()) + ", omit: " + omitRules + ")";
    }
}
