package renlera.impl.socket;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrRuleType;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketOperation;
import renlera.impl.core.ArmrActionableRuleBase;
import renlera.impl.core.ArmrActionableRuleBuilder;
import renlera.utils.ObjectUtils;

public class ArmrSocketRuleBuilder extends ArmrActionableRuleBuilder<ArmrSocket, ArmrSocketRuleBuilder> {

    private ArmrSocketOperation socketOperation;

    public ArmrSocketRuleBuilder addSocketOperation(ArmrSocketOperation socketOperation) {
        this.socketOperation = socketOperation;
        return this;
    }

    @Override
    public ArmrSocket createArmrRule(ArmrString appName) {
        return new ArmrSocketImpl(appName, ruleName, action, targetOSList, socketOperation);
    }

    private static final class ArmrSocketImpl extends ArmrActionableRuleBase implements ArmrSocket {
        private final ArmrSocketOperation socketOperation;

        ArmrSocketImpl(ArmrString appName, ArmrString ruleName, ArmrAction action, ArmrList targetOSList,
                       ArmrSocketOperation socketOperation) {
            super(appName, ruleName, action, targetOSList);
            this.socketOperation = socketOperation;
        }

        @Override
        public ArmrSocketOperation getSocketOperation() {
            return socketOperation;
        }

        @Override
        public ArmrRuleType getRuleType() {
            return ArmrRuleType.SOCKET;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && ObjectUtils.equals(socketOperation, ((ArmrSocketImpl) o).socketOperation);
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(super.hashCode(), socketOperation);
        }
    }
}
