/*
 * Stage that accepts non-null ASCII integers containing no minus sign, and whose correction turns
 * any input into a digits-only string.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.utils.StringUtils;

/**
 * Validates positive ASCII integers.
 */
@Inaccessible
public class AsciiPositiveIntegerStage extends PipelineStage<String> {
    public AsciiPositiveIntegerStage(String target,
                                     PipelineAction<String> action) {
        super(target, action);
    }

    @Override
    public String correct(String input) {
        // A null correction stays null, which ends the pipeline run and leaves the outcome to the
        // action's isAllowed.
        if (input == null) return null;

        final int length = input.length();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i ++) {
            char c = input.charAt(i);
            // Sign characters are dropped, digits are kept and any other character becomes '0'. So
            // "-12a" yields "120", "+7" yields "7" and "" stays "".
            if (c == '+' || c == '-') continue;
            if (StringUtils.isAsciiDigit(c)) {
                builder.append(c);
            } else {
                builder.append('0');
            }
        }

        return builder.toString();
    }

    @Override
    public final boolean isValid(String input) {
        if (input == null) return false;
        if (!StringUtils.isAsciiInteger(input)) return false;

        // Any '-' anywhere rejects the value, so "-5" fails even when isAsciiInteger accepts it.
        return !input.contains("-");
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.INTEGER_POSITIVE.getName().toString();
    }
}
