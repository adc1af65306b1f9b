package renlera.impl.sql;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrRuleType;
import renlera.api.sql.ArmrSql;
import renlera.api.sql.ArmrSqlInjectionType;
import renlera.api.sql.ArmrSqlVendor;
import renlera.impl.core.ArmrActionableRuleBase;
import renlera.impl.core.ArmrActionableRuleBuilder;
import renlera.utils.ObjectUtils;

public class ArmrSqlRuleBuilder extends ArmrActionableRuleBuilder<ArmrSql, ArmrSqlRuleBuilder> {

    private ArmrSqlVendor vendor;
    private ArmrList dataInputs = ArmrList.EMPTY;
    private ArmrSqlInjectionType injectionType;

    public ArmrSqlRuleBuilder addVendor(ArmrSqlVendor vendor) {
        this.vendor = vendor;
        return this;
    }

    public ArmrSqlRuleBuilder addDataInput(ArmrList dataInputs) {
        this.dataInputs = dataInputs;
        return this;
    }

    public ArmrSqlRuleBuilder addInjectionType(ArmrSqlInjectionType injectionType) {
        this.injectionType = injectionType;
        return this;
    }

    @Override
    public ArmrSql createArmrRule(ArmrString appName) {
        return new ArmrSqlImpl(appName, ruleName, action, targetOSList, vendor, dataInputs, injectionType);
    }

    private static final class ArmrSqlImpl extends ArmrActionableRuleBase implements ArmrSql {
        private final ArmrSqlVendor vendor;
        private final ArmrList dataInputs;
        private final ArmrSqlInjectionType injectionType;

        ArmrSqlImpl(ArmrString appName, ArmrString ruleName, ArmrAction action, ArmrList targetOSList,
                    ArmrSqlVendor vendor, ArmrList dataInputs, ArmrSqlInjectionType injectionType) {
            super(appName, ruleName, action, targetOSList);
            this.vendor = vendor;
            this.dataInputs = dataInputs;
            this.injectionType = injectionType;
        }

        @Override
        public ArmrSqlVendor getVendor() {
            return vendor;
        }

        @Override
        public ArmrSqlInjectionType getSqlInjectionType() {
            return injectionType;
        }

        @Override
        public ArmrList getDataInputs() {
            return dataInputs;
        }

        @Override
        public ArmrRuleType getRuleType() {
            return ArmrRuleType.SQL;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            ArmrSqlImpl that = (ArmrSqlImpl) o;
            return vendor.equals(that.vendor) && dataInputs.equals(that.dataInputs) && injectionType.equals(that.injectionType);
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(super.hashCode(), vendor, dataInputs, injectionType);
        }
    }
}
