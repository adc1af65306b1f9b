/*
 * Action of ranking 3 that logs the offending input through the base class and then returns the
 * stage's corrected value in its place. The pipeline carries that corrected value on to later
 * stages.
 */
package valvirel.core.armr.pipeline.actions;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * Corrects malformed input making it compliant.
 */
@Inaccessible
public class CorrectPipelineAction<T> extends PipelineAction<T> {

    public CorrectPipelineAction(String validationType, ArmrActionableRule rule, String targetName,
                                                           ArmrLogger logger) {
        super(validationType, rule, targetName,3, logger);
    }

    @Override
    public final T apply(T input, PipelineStage<T> stage) {
        super.apply(input, stage);
        return stage.correct(input);
    }
}
