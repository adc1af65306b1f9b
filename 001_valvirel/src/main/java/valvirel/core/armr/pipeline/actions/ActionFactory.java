package valvirel.core.armr.pipeline.actions;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;

/**
 * Picks the action class from the rule's action type. Any other type is rejected.
 */
public final class ActionFactory {
    public static <T> PipelineAction<T> create(String target, ArmrActionableRule rule, String valueToMatch,
                                           ArmrLogger logger) {
        switch (rule.getAction().getActionType()) {
            case ALLOW:
                return new AllowPipelineAction<T>(target, rule, valueToMatch, logger);
            case PROTECT:
                return new ProtectPipelineAction<T>(target, rule, valueToMatch, logger);
            case DETECT:
                return new DetectPipelineAction<T>(target, rule, valueToMatch, logger);
            case CORRECT:
                return new CorrectPipelineAction<T>(target, rule, valueToMatch, logger);
            default:
                throw new IllegalArgumentException("Unknown PipelineAction type: " +
                        rule.getAction().getActionType());
        }
    }
}
