package renlera.impl.library;

import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrRuleType;
import renlera.api.library.ArmrLibrary;
import renlera.impl.core.ArmrActionableRuleBase;
import renlera.impl.core.ArmrActionableRuleBuilder;
import renlera.utils.ObjectUtils;

public class ArmrLibraryRuleBuilder extends ArmrActionableRuleBuilder<ArmrLibrary, ArmrLibraryRuleBuilder> {

    private ArmrList libraryList;

    public ArmrLibraryRuleBuilder addLibraryList(ArmrList libraryList) {
        this.libraryList = libraryList;
        return this;
    }

    @Override
    public ArmrLibrary createArmrRule(ArmrString appName) {
        return new ArmrLibraryImpl(appName, ruleName, action, targetOSList, libraryList);
    }

    private static final class ArmrLibraryImpl extends ArmrActionableRuleBase implements ArmrLibrary {
        private final ArmrList libraryList;

        ArmrLibraryImpl(ArmrString appName, ArmrString ruleName, ArmrAction action, ArmrList targetOSList, ArmrList libraryList) {
            super(appName, ruleName, action, targetOSList);
            this.libraryList = libraryList;
        }

        @Override
        public ArmrList getLibraryList() {
            return libraryList;
        }

        @Override
        public ArmrRuleType getRuleType() {
            return ArmrRuleType.LIBRARY;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && ObjectUtils.equals(libraryList, ((ArmrLibraryImpl) o).libraryList);
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(super.hashCode(), libraryList);
        }
    }
}
