package renlera.api.core;

import renlera.api.ArmrList;

/**
 * An action applied to a target with an attribute, such as
 * protect(connection: secure) or correct(http-response: set-header, ...).
 */
public interface ArmrActionWithAttribute extends ArmrAction {
    ArmrActionTarget getTarget();

    ArmrActionAttribute getAttribute();

    ArmrList getConfigMap();
}
