package renlera.impl.marshal;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrRuleType;
import renlera.api.marshal.ArmrMarshal;
import renlera.impl.core.ArmrActionableRuleBase;
import renlera.impl.core.ArmrActionableRuleBuilder;
import renlera.utils.ObjectUtils;

public class ArmrMarshalRuleBuilder extends ArmrActionableRuleBuilder<ArmrMarshal, ArmrMarshalRuleBuilder> {

    private ArmrList deserializeTypes;
    private ArmrBoolean remoteCodeExecution = ArmrBoolean.FALSE;
    private ArmrBoolean denialOfService = ArmrBoolean.FALSE;

    public ArmrMarshalRuleBuilder addDeserializeTypes(ArmrList deserializeTypes) {
        this.deserializeTypes = deserializeTypes;
        return this;
    }

    public ArmrMarshalRuleBuilder addRemoteCodeExecution(ArmrBoolean remoteCodeExecution) {
        this.remoteCodeExecution = remoteCodeExecution;
        return this;
    }

    public ArmrMarshalRuleBuilder addDenialOfService(ArmrBoolean denialOfService) {
        this.denialOfService = denialOfService;
        return this;
    }

    @Override
    public ArmrMarshal createArmrRule(ArmrString appName) {
        return new ArmrMarshalImpl(appName, ruleName, action, targetOSList, deserializeTypes, remoteCodeExecution, denialOfService);
    }

    private static final class ArmrMarshalImpl extends ArmrActionableRuleBase implements ArmrMarshal {
        private final ArmrList deserializeTypes;
        private final ArmrBoolean remoteCodeExecution;
        private final ArmrBoolean denialOfService;

        ArmrMarshalImpl(ArmrString appName, ArmrString ruleName, ArmrAction action, ArmrList targetOSList,
                        ArmrList deserializeTypes, ArmrBoolean remoteCodeExecution, ArmrBoolean denialOfService) {
            super(appName, ruleName, action, targetOSList);
            this.deserializeTypes = deserializeTypes;
            this.remoteCodeExecution = remoteCodeExecution;
            this.denialOfService = denialOfService;
        }

        @Override
        public ArmrList getArmrDeserializeTypes() {
            return deserializeTypes;
        }

        @Override
        public ArmrBoolean onRemoteCodeExecution() {
            return remoteCodeExecution;
        }

        @Override
        public ArmrBoolean onDenialOfService() {
            return denialOfService;
        }

        @Override
        public ArmrRuleType getRuleType() {
            return ArmrRuleType.MARSHAL;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            ArmrMarshalImpl that = (ArmrMarshalImpl) o;
            return deserializeTypes.equals(that.deserializeTypes) && remoteCodeExecution == that.remoteCodeExecution
                    && denialOfService == that.denialOfService;
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(super.hashCode(), deserializeTypes, remoteCodeExecution, denialOfService);
        }
    }
}
