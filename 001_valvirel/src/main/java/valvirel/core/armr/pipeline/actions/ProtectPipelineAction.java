package valvirel.core.armr.pipeline.actions;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * Blocks invalid input: the value is logged and replaced by null, which ends the pipeline with null.
 */
@Inaccessible
public class ProtectPipelineAction<T> extends PipelineAction<T> {

    public ProtectPipelineAction(String validationType, ArmrActionableRule rule, String targetName,
                                 ArmrLogger logger) {
        super(validationType, rule, targetName, 1, logger);
    }

    @Override
    public final T apply(T input, PipelineStage<T> stage) {
        super.apply(input, stage);
        return null;
    }

    @Override
    public boolean isAllowed() {
        return false;
    }
}
