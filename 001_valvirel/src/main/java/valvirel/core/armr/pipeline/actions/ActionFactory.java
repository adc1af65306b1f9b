/*
 * Picks the action subclass that matches the rule's action type: allow, protect, detect or
 * correct. Each receives the same validation type, rule, target name and logger. Any other type
 * raises IllegalArgumentException naming that type.
 */
package valvirel.core.armr.pipeline.actions;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineAction;

public final class ActionFactory {
    public static <T> PipelineAction<T> create(String validationType, ArmrActionableRule rule, String targetName,
                                           ArmrLogger logger) {
        // The caller chooses the type parameter, so this one factory serves stages of any value
        // type.
        switch (rule.getAction().getActionType()) {
            case ALLOW:
                return new AllowPipelineAction<T>(validationType, rule, targetName, logger);
            case PROTECT:
                return new ProtectPipelineAction<T>(validationType, rule, targetName, logger);
            case DETECT:
                return new DetectPipelineAction<T>(validationType, rule, targetName, logger);
            case CORRECT:
                return new CorrectPipelineAction<T>(validationType, rule, targetName, logger);
            default:
                throw new IllegalArgumentException("Unknown PipelineAction type: " +
                        rule.getAction().getActionType());
        }
    }
}
