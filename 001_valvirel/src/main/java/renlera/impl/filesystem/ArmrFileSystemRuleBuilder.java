package renlera.impl.filesystem;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrString;
import renlera.api.core.ArmrAction;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;
import renlera.impl.constants.ArmrFileSystemConstants;
import renlera.impl.core.ArmrActionableRuleBase;
import renlera.impl.core.ArmrActionableRuleBuilder;
import renlera.utils.ObjectUtils;

import java.util.Collections;
import java.util.List;

public class ArmrFileSystemRuleBuilder extends ArmrActionableRuleBuilder<ArmrFileSystem, ArmrFileSystemRuleBuilder> {

    private ArmrFileSystemOperation operation = ArmrFileSystemOperation.NOOP;
    private ArmrList paths = ArmrList.EMPTY;
    private ArmrList dataInputs = ArmrList.EMPTY;
    private List<ArmrConstant> traversalOptions = Collections.emptyList();

    public ArmrFileSystemRuleBuilder addFileOperation(ArmrFileSystemOperation operation) {
        this.operation = operation;
        return this;
    }

    public ArmrFileSystemRuleBuilder addFilePaths(ArmrList paths) {
        this.paths = paths;
        return this;
    }

    public ArmrFileSystemRuleBuilder addDataInputs(ArmrList dataInputs) {
        this.dataInputs = dataInputs;
        return this;
    }

    public ArmrFileSystemRuleBuilder addTraversalOptions(List<ArmrConstant> traversalOptions) {
        this.traversalOptions = traversalOptions;
        return this;
    }

    @Override
    public ArmrFileSystem createArmrRule(ArmrString appName) {
        return new ArmrFileSystemImpl(appName, ruleName, action, targetOSList, operation, paths, dataInputs,
                ArmrBoolean.valueOf(traversalOptions.contains(ArmrFileSystemConstants.RELATIVE_KEY)),
                ArmrBoolean.valueOf(traversalOptions.contains(ArmrFileSystemConstants.ABSOLUTE_KEY)));
    }

    private static final class ArmrFileSystemImpl extends ArmrActionableRuleBase implements ArmrFileSystem {
        private final ArmrFileSystemOperation operation;
        private final ArmrList paths;
        private final ArmrList dataInputs;
        private final ArmrBoolean relative;
        private final ArmrBoolean absolute;

        ArmrFileSystemImpl(ArmrString appName, ArmrString ruleName, ArmrAction action, ArmrList targetOSList,
                           ArmrFileSystemOperation operation, ArmrList paths, ArmrList dataInputs,
                           ArmrBoolean relative, ArmrBoolean absolute) {
            super(appName, ruleName, action, targetOSList);
            this.operation = operation;
            this.paths = paths;
            this.dataInputs = dataInputs;
            this.relative = relative;
            this.absolute = absolute;
        }

        @Override
        public ArmrFileSystemOperation getOperation() {
            return operation;
        }

        @Override
        public ArmrBoolean onPathTraversalRelative() {
            return relative;
        }

        @Override
        public ArmrBoolean onPathTraversalAbsolute() {
            return absolute;
        }

        @Override
        public ArmrList getPaths() {
            return paths;
        }

        @Override
        public ArmrList getDataInputs() {
            return dataInputs;
        }

        @Override
        public ArmrRuleType getRuleType() {
            return ArmrRuleType.FILESYSTEM;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            ArmrFileSystemImpl that = (ArmrFileSystemImpl) o;
            return operation == that.operation && relative == that.relative && absolute == that.absolute
                    && paths.equals(that.paths) && dataInputs.equals(that.dataInputs);
        }

        @Override
        public int hashCode() {
            return ObjectUtils.hash(super.hashCode(), operation, paths, dataInputs, relative, absolute);
        }
    }
}
