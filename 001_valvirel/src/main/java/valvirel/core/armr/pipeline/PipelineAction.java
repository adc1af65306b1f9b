/*
 * Base for what a stage does when its check decides to act: by default it logs a rule execution
 * event and returns the input unchanged, and subclasses may replace that. Severity is resolved
 * once, at construction, from the rule's severity string. Ranking orders stages within a pipeline.
 * The pipeline reads isAllowed when a stage yields null, and it defaults to true.
 */
package valvirel.core.armr.pipeline;

import renlera.api.core.ArmrActionableRule;
import renlera.api.http.ArmrHttpValidationType;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.logging.CefSeverity;

@Inaccessible
public abstract class PipelineAction<T> {
    private final ArmrLogger logger;
    protected final ArmrActionableRule rule;
    private final String validationType;
    protected final CefSeverity severity;
    /**
     * PipelineStage.compareTo subtracts rankings, so a lower ranking places the stage earlier in a
     * pipeline.
     */
    protected final int ranking;
    protected final String targetName;

    public PipelineAction(String validationType, ArmrActionableRule rule, String targetName,
                          int ranking, ArmrLogger logger) {
        this.rule = rule;
        this.validationType = validationType;
        this.severity = CefSeverity.fromString(ArmrRuleReader.getSeverity(rule));
        this.ranking = ranking;
        this.targetName = targetName;
        this.logger = logger;
    }

    public T apply(T input, PipelineStage<T> stage) {
        log(input, stage);
        return input;
    }

    /**
     * Tells the pipeline whether the action to execute when the validation passes
     * is a no-op. Defaults to false (i.e. the action executes and does something
     * when validation fails).
     * @return whether the action is a no-op and should be executed when validation passes.
     */
    protected boolean applyWhenValid() {
        return false;
    }

    public void log(T input, PipelineStage<T> stage) {
        // Nothing is built or written unless the rule asks for logging.
        if (ArmrRuleReader.shouldLog(rule)) {
            CefEvent event = logger.buildRuleExecutionEvent(rule, severity, "HTTP input validation",
                    CefEventLimits.isAboveLimit(rule));
            // For method validation the target name is left out. Any other validation type adds an
            // extension keyed by the type, with the target name as its value.
            if (!ArmrHttpValidationType.METHOD.getName().
                    toString().equals(validationType)) {
                event.addExtension(validationType, targetName);
            }
            event.addExtension("validationRule", stage.getValidationDescription());
            // This records the value as the stage received it, since apply logs before any
            // subclass changes the input.
            event.addExtension("value", input.toString());
            CefLogUtils.writeHttpMetadataExtensions(event);
            event.commit();
        }
    }

    public boolean isAllowed() {
        return true;
    }

    public final CefSeverity getSeverity() {
        return severity;
    }

    final int getRanking() {
        return ranking;
    }
}
