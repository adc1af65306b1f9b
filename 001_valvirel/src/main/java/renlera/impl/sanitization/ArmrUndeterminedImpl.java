/*
 * Holds two flags for undetermined values: whether they count as safe and whether they are logged.
 * The hash is computed once from both flags, and equals compares the same two flags, so the two
 * stay consistent.
 */
package renlera.impl.sanitization;

import renlera.api.ArmrBoolean;
import renlera.api.sanitization.ArmrUndetermined;
import renlera.utils.ObjectUtils;

public class ArmrUndeterminedImpl implements ArmrUndetermined {
    private final int hashCode;
    private final ArmrBoolean isSafe;
    private final ArmrBoolean shouldLog;

    public ArmrUndeterminedImpl(ArmrBoolean isSafe, ArmrBoolean shouldLog) {
        // Uses the constructor arguments before the fields are assigned. The result is the same,
        // since the fields take exactly these values.
        this.hashCode = ObjectUtils.hash(isSafe, shouldLog);
        this.isSafe = isSafe;
        this.shouldLog = shouldLog;
    }

    @Override
    public ArmrBoolean isSafe() {
        return isSafe;
    }

    @Override
    public ArmrBoolean shouldLog() {
        return shouldLog;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the same concrete class, so a subclass instance is never equal.
        if (o == null || getClass() != o.getClass()) return false;

        ArmrUndeterminedImpl that = (ArmrUndeterminedImpl) o;

        return isSafe.equals(that.isSafe) &&
                shouldLog.equals(that.shouldLog);
    }

    @Override
    public int hashCode() {
        return this.hashCode;
    }
}
