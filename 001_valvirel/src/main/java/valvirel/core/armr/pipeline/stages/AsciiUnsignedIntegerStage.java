/*
 * Stage whose check accepts non-null text that StringUtils.isAsciiUnsignedInteger recognises, and
 * whose description is the INTEGER_UNSIGNED matcher name. Correction discards the input and
 * returns an empty string, so later stages see "" rather than null.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.utils.StringUtils;

/**
 * Validates unsigned ASCII integers.
 */
@Inaccessible
public class AsciiUnsignedIntegerStage extends PipelineStage<String> {
    public AsciiUnsignedIntegerStage(String target,
                                     PipelineAction<String> action) {
        super(target, action);
    }

    @Override
    public String correct(String input) {
        return "";
    }

    @Override
    public final boolean isValid(String input) {
        return input == null ? false : StringUtils.isAsciiUnsignedInteger(input);
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.INTEGER_UNSIGNED.getName().toString();
    }
}
