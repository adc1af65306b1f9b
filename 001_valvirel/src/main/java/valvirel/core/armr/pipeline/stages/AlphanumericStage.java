package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * Accepts only ASCII letters and digits.
 */
@Inaccessible
public class AlphanumericStage extends PipelineStage<String> {

    public AlphanumericStage(String target, PipelineAction<String> action) {
        super(target, action);
    }

    /**
     * Other characters are dropped.
     */
    @Override
    public String correct(String input) {
        if (input == null) return null;
        StringBuilder builder = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (isRejected(c)) {
                continue;
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    @Override
    public final boolean isValid(String input) {
        if (input == null) return false;
        for (int i = 0; i < input.length(); i++) {
            if (isRejected(input.charAt(i))) return false;
        }
        return true;
    }

    private static boolean isRejected(char c) {
        return !((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'));
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.ALPHANUMERIC.getName().toString();
    }
}
