package valvirel.core.armr.pipeline.actions;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;

/**
 * Lets input through. It fires on valid input, which it only logs, and a pipeline ended by a null result hands back the original input.
 */
@Inaccessible
public class AllowPipelineAction<T> extends PipelineAction<T> {

    public AllowPipelineAction(String validationType, ArmrActionableRule rule, String targetName,
                                 ArmrLogger logger) {
        super(validationType, rule, targetName, 0, logger);
    }

    /**
     * Fires on input that passed the validation.
     */
    @Override
    protected boolean applyWhenValid() {
        return true;
    }
}
