package renlera.api.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;

/**
 * The action of a rule, such as protect(message: "...", severity: High).
 */
public interface ArmrAction extends ArmrObject {
    ArmrActionType getActionType();

    ArmrString getLogMessage();

    ArmrSeverity getSeverity();

    ArmrBoolean shouldLog();
}
