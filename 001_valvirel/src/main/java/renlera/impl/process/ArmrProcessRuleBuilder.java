package renlera.impl.process;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrRuleType;
import renlera.api.process.ArmrProcess;
import renlera.impl.core.ArmrActionableRuleBase;
import renlera.impl.core.ArmrActionableRuleBuilder;
import renlera.utils.ObjectUtils;

public class ArmrProcessRuleBuilder extends ArmrActionableRuleBuilder<ArmrProcess, ArmrProcessRuleBuilder> {

    private ArmrList processList;

    public ArmrProcessRuleBuilder addProcessList(ArmrList processList) {
        this.processList = processList;
        return this;
    }

    @Override
    public ArmrProcess createArmrRule(ArmrString appName) {
        return new ArmrProcessImpl(appName, ruleName, action, targetOSList, processList);
    }

    private static final class ArmrProcessImpl extends ArmrActionableRuleBase implements ArmrProcess {
        private final ArmrList processList;

        ArmrProcessImpl(ArmrString appName, ArmrString ruleName, ArmrAction action, ArmrList targetOSList, ArmrList processList) {
            super(appName, ruleName, action, targetOSList);
            this.processList = processList;
        }

        @Override
        public ArmrList getProcessList() {
            return processList;
        }

        @Override
        public ArmrRuleType getRuleType() {
            return ArmrRuleType.PROCESS;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && ObjectUtils.equals(processList, ((ArmrProcessImpl) o).processList);
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(super.hashCode(), processList);
        }
    }
}
