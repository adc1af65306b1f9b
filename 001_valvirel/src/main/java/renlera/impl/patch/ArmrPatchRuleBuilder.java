package renlera.impl.patch;

import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrCode;
import renlera.api.core.ArmrRuleType;
import renlera.api.patch.ArmrFunction;
import renlera.api.patch.ArmrLocation;
import renlera.api.patch.ArmrPatch;
import renlera.api.patch.ArmrPatchType;
import renlera.impl.core.ArmrRuleBase;
import renlera.impl.core.ArmrRuleBuilder;
import renlera.utils.ObjectUtils;

public class ArmrPatchRuleBuilder extends ArmrRuleBuilder<ArmrPatch> {

    private ArmrString ruleName;
    private ArmrString functionName;
    private ArmrList checksums = ArmrList.EMPTY;
    private ArmrLocation location;
    private ArmrCode code;
    private ArmrList targetOSList;

    public static ArmrLocation createLocation(ArmrPatchType type, ArmrObject parameter, ArmrList occurrences) {
        return new ArmrLocationImpl(type, parameter, occurrences);
    }

    public ArmrPatchRuleBuilder addRuleName(ArmrString ruleName) {
        this.ruleName = ruleName;
        return this;
    }

    /**
     * A null name, as given by validators that leave the function to a later version's check,
     * keeps the name set before.
     */
    public ArmrPatchRuleBuilder addFunctionName(ArmrString functionName) {
        if (functionName != null) {
            this.functionName = functionName;
        }
        return this;
    }

    public ArmrPatchRuleBuilder addChecksums(ArmrList checksums) {
        this.checksums = checksums;
        return this;
    }

    public ArmrPatchRuleBuilder addLocationParameter(ArmrLocation location) {
        this.location = location;
        return this;
    }

    public ArmrPatchRuleBuilder addCode(ArmrCode code) {
        this.code = code;
        return this;
    }

    public ArmrCode getArmrCode() {
        return code;
    }

    public ArmrPatchRuleBuilder addTargetOSList(ArmrList targetOSList) {
        this.targetOSList = targetOSList;
        return this;
    }

    @Override
    public ArmrPatch createArmrRule(ArmrString appName) {
        return new ArmrPatchImpl(appName, ruleName, targetOSList, new ArmrFunctionImpl(functionName, checksums), location, code);
    }

    private static final class ArmrFunctionImpl implements ArmrFunction {
        private final ArmrString functionName;
        private final ArmrList checksums;

        ArmrFunctionImpl(ArmrString functionName, ArmrList checksums) {
            this.functionName = functionName;
            this.checksums = checksums;
        }

        @Override
        public ArmrString getFunctionName() {
            return functionName;
        }

        @Override
        public ArmrList getChecksums() {
            return checksums;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ArmrFunctionImpl && ObjectUtils.equals(functionName, ((ArmrFunctionImpl) o).functionName)
                    && checksums.equals(((ArmrFunctionImpl) o).checksums);
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(functionName, checksums);
        }

        @Override
        public String toString() {
            return "function(" + functionName.formatted() + (checksums.isEmpty() ? "" : ", checksums: " + checksums) + ")";
        }
    }

    private static final class ArmrPatchImpl extends ArmrRuleBase implements ArmrPatch {
        private final ArmrFunction function;
        private final ArmrLocation location;
        private final ArmrCode code;

        ArmrPatchImpl(ArmrString appName, ArmrString ruleName, ArmrList targetOSList, ArmrFunction function,
                      ArmrLocation location, ArmrCode code) {
            super(appName, ruleName, targetOSList);
            this.function = function;
            this.location = location;
            this.code = code;
        }

        @Override
        public ArmrFunction getFunction() {
            return function;
        }

        @Override
        public ArmrLocation getLocation() {
            return location;
        }

        @Override
        public ArmrCode getCode() {
            return code;
        }

        @Override
        public ArmrRuleType getRuleType() {
            return ArmrRuleType.PATCH;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            ArmrPatchImpl that = (ArmrPatchImpl) o;
            return function.equals(that.function) && location.equals(that.location) && code.equals(that.code);
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(super.hashCode(), function, location, code);
        }
    }
}
