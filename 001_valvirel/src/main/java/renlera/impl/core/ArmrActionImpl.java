package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrSeverity;
import renlera.utils.ObjectUtils;

public class ArmrActionImpl implements ArmrAction {

    private final ArmrActionType actionType;
    private final ArmrString logMessage;
    private final ArmrSeverity severity;
    private final ArmrBoolean shouldLog;

    public ArmrActionImpl(ArmrActionType actionType, ArmrString logMessage, ArmrSeverity severity, ArmrBoolean shouldLog) {
        this.actionType = actionType;
        this.logMessage = logMessage;
        this.severity = severity;
        this.shouldLog = shouldLog;
    }

    @Override
    public ArmrActionType getActionType() {
        return actionType;
    }

    @Override
    public ArmrString getLogMessage() {
        return logMessage;
    }

    @Override
    public ArmrSeverity getSeverity() {
        return severity;
    }

    @Override
    public ArmrBoolean shouldLog() {
        return shouldLog;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArmrActionImpl that = (ArmrActionImpl) o;
        return actionType == that.actionType && severity == that.severity && shouldLog == that.shouldLog
                && ObjectUtils.equals(logMessage, that.logMessage);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(actionType, logMessage, severity, shouldLog);
    }

    @Override
    public String toString() {
        return actionType + "(message: " + logMessage.formatted() + ", severity: " + severity + ")";
    }
}
