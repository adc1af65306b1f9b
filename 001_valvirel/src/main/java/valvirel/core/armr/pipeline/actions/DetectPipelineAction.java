package valvirel.core.armr.pipeline.actions;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;

/**
 * Only reports invalid input: the value is logged and passed on unchanged.
 */
@Inaccessible
public class DetectPipelineAction<T> extends PipelineAction<T> {

    public DetectPipelineAction(String validationType, ArmrActionableRule rule, String targetName,
                                 ArmrLogger logger) {
        super(validationType, rule, targetName, 2, logger);
    }
}
