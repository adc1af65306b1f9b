/*
 * Represents a sanitization rule: the common actionable rule fields plus a policy for undetermined
 * values. The constructor computes the text form and the hash once, so toString and hashCode only
 * return stored fields. Equality requires the same concrete class, equal base state and an equal
 * policy.
 */
package renlera.impl.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrRuleType;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.sanitization.ArmrUndetermined;
import renlera.impl.core.ArmrActionableRuleBase;
import renlera.utils.ObjectUtils;

public class ArmrSanitizationImpl extends ArmrActionableRuleBase implements ArmrSanitization {
    /**
     * Built once in the constructor and never refreshed.
     */
    private final String toStringValue;
    private final int hashCode;
    private final ArmrUndetermined undetermined;

    protected ArmrSanitizationImpl(ArmrString appName,
                                   ArmrString ruleName,
                                   ArmrAction action,
                                   ArmrList targetOSList,
                                   ArmrUndetermined undetermined) {
        super(appName, ruleName, action, targetOSList);
        this.undetermined = undetermined;
        // Called only after super and the undetermined field are set, because the text reads the
        // rule name, action and rule type through inherited getters.
        this.toStringValue = createStringRepresentation(undetermined);
        // Mixes the base hash with the policy, matching the two parts that equals compares, so
        // equal objects hash alike.
        this.hashCode = ObjectUtils.hash(super.hashCode(), undetermined);
    }

    private String createStringRepresentation(ArmrUndetermined undetermined) {
        // Maps the flags to words. For example, a safe policy with logging disabled prints
        // "undetermined(values: safe, logging: off)".
        String values = undetermined.isSafe().toBoolean() ? "safe" : "unsafe";
        String logging = undetermined.shouldLog().toBoolean() ? "on" : "off";

        // Layout: a header with the rule type and formatted name, then tab-indented undetermined
        // and action lines, closed by "end" joined directly to the rule type name.
        StringBuilder builder = new StringBuilder(getRuleType().getName().toString())
                .append('(')
                .append(this.getRuleName().formatted())
                .append("):")
                .append(LINE_SEPARATOR)
                .append('\t')
                .append("undetermined(")
                .append("values: ")
                .append(values)
                .append(", logging: ")
                .append(logging)
                .append(")")
                .append(LINE_SEPARATOR)
                .append('\t')
                .append(getAction().getActionType().getName())
                .append('(')
                .append("message: ")
                .append(getAction().getLogMessage().formatted())
                .append(", ")
                .append("severity: ")
                .append(getAction().getSeverity().getName())
                .append(')')
                .append(LINE_SEPARATOR)
                .append("end")
                .append(getRuleType().getName().toString());

        return builder.toString();
    }

    @Override
    public ArmrBoolean areUndeterminedValuesSafe() {
        return undetermined.isSafe();
    }

    @Override
    public ArmrBoolean shouldLogUndeterminedValues() {
        return undetermined.shouldLog();
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.SANITIZATION;
    }

    @Override
    public String toString() {
        return this.toStringValue;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match rather than instanceof, so instances of different
        // subclasses never compare equal.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ArmrSanitizationImpl that = (ArmrSanitizationImpl) o;

        // The base fields already matched, so only the undetermined policy remains to compare.
        return undetermined.equals(that.undetermined);
    }

    @Override
    public int hashCode() {
        return this.hashCode;
    }
}
