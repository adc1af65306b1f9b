package renlera.impl.core;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrSeverity;
import renlera.utils.ObjectUtils;

public class ArmrActionWithAttributeImpl extends ArmrActionImpl implements ArmrActionWithAttribute {

    private final ArmrActionTarget target;
    private final ArmrActionAttribute attribute;
    private final ArmrList configMap;

    public ArmrActionWithAttributeImpl(ArmrActionType actionType, ArmrString logMessage, ArmrSeverity severity,
                                       ArmrBoolean shouldLog, ArmrActionTarget target,
                                       ArmrActionAttribute attribute, ArmrList configMap) {
        super(actionType, logMessage, severity, shouldLog);
        this.target = target;
        this.attribute = attribute;
        this.configMap = configMap;
    }

    @Override
    public ArmrActionTarget getTarget() {
        return target;
    }

    @Override
    public ArmrActionAttribute getAttribute() {
        return attribute;
    }

    @Override
    public ArmrList getConfigMap() {
        return configMap;
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        ArmrActionWithAttributeImpl that = (ArmrActionWithAttributeImpl) o;
        return target == that.target && attribute == that.attribute && ObjectUtils.equals(configMap, that.configMap);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(super.hashCode(), target, attribute, configMap);
    }
}
