package renlera.impl.dns;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrRuleType;
import renlera.api.dns.ArmrDns;
import renlera.impl.core.ArmrActionableRuleBase;
import renlera.impl.core.ArmrActionableRuleBuilder;
import renlera.utils.ObjectUtils;

public class ArmrDnsRuleBuilder extends ArmrActionableRuleBuilder<ArmrDns, ArmrDnsRuleBuilder> {

    /** lookup("*") applies the rule to every lookup target. */
    public static final ArmrString ALL_TARGETS = new ArmrString("*");

    private ArmrString lookupTarget;

    public ArmrDnsRuleBuilder addLookupTarget(ArmrString lookupTarget) {
        this.lookupTarget = lookupTarget;
        return this;
    }

    @Override
    public ArmrDns createArmrRule(ArmrString appName) {
        return new ArmrDnsImpl(appName, ruleName, action, targetOSList, lookupTarget);
    }

    private static final class ArmrDnsImpl extends ArmrActionableRuleBase implements ArmrDns {
        private final ArmrString lookupTarget;

        ArmrDnsImpl(ArmrString appName, ArmrString ruleName, ArmrAction action, ArmrList targetOSList, ArmrString lookupTarget) {
            super(appName, ruleName, action, targetOSList);
            this.lookupTarget = lookupTarget;
        }

        @Override
        public ArmrString getLookupTarget() {
            return lookupTarget;
        }

        @Override
        public ArmrBoolean onAllTargets() {
            return ArmrBoolean.valueOf(ALL_TARGETS.equals(lookupTarget));
        }

        @Override
        public ArmrRuleType getRuleType() {
            return ArmrRuleType.DNS;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && ObjectUtils.equals(lookupTarget, ((ArmrDnsImpl) o).lookupTarget);
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(super.hashCode(), lookupTarget);
        }
    }
}
