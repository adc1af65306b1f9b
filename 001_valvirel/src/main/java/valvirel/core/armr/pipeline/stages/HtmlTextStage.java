package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * Accepts text that holds no HTML markup characters (&lt; &gt; &amp;).
 */
@Inaccessible
public class HtmlTextStage extends PipelineStage<String> {

    public HtmlTextStage(String target, PipelineAction<String> action) {
        super(target, action);
    }

    /**
     * Markup characters are written as character references.
     */
    @Override
    public String correct(String input) {
        if (input == null) return null;
        StringBuilder builder = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (isRejected(c)) {
                builder.append("&#").append((int) c).append(';');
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
        return c == '<' || c == '>' || c == '&';
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.HTML_TEXT.getName().toString();
    }
}
