package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * Accepts values with no double quote, safe inside a double-quoted HTML attribute.
 */
@Inaccessible
public class HtmlNoDoubleQuotesStage extends PipelineStage<String> {

    public HtmlNoDoubleQuotesStage(String target, PipelineAction<String> action) {
        super(target, action);
    }

    /**
     * Double quotes are written as character references.
     */
    @Override
    public String correct(String input) {
        if (input == null) return null;
        StringBuilder builder = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (isRejected(c)) {
                builder.append("&#34;");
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
        return c == '"';
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.HTML_NO_DOUBLE_QUOTES.getName().toString();
    }
}
