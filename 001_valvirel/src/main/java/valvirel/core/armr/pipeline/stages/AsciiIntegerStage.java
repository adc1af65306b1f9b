/*
 * String stage whose check accepts non-null text that StringUtils.isAsciiInteger recognises, and
 * whose description is the INTEGER matcher name. Correction replaces any input with an empty
 * string. That string is not null, so the pipeline keeps running after it.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.utils.StringUtils;

/**
 * Verifies ASCII integers, both signed and unsigned.
 */
@Inaccessible
public class AsciiIntegerStage extends PipelineStage<String> {
    public AsciiIntegerStage(String target,
                                    PipelineAction<String> action) {
        super(target, action);
    }

    @Override
    public String correct(String input) {
        // Invalid input is replaced by an empty string.
        return "";
    }

    @Override
    public final boolean isValid(String input) {
        return input == null ? false : StringUtils.isAsciiInteger(input);
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.INTEGER.getName().toString();
    }
}
