package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrPatternMatcher;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * Accepts values safe as an unquoted HTML attribute: no white space, quotes, backquotes, =, &lt;, &gt; or &amp;.
 */
@Inaccessible
public class HtmlUnquotedAttributeStage extends PipelineStage<String> {

    public HtmlUnquotedAttributeStage(String target, PipelineAction<String> action) {
        super(target, action);
    }

    /**
     * Rejected characters are written as character references.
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
        return Character.isWhitespace(c) || c == '"' || c == '\'' || c == '`' || c == '=' || c == '<' || c == '>' || c == '&';
    }

    @Override
    public String getValidationDescription() {
        return ArmrPatternMatcher.HTML_ATTRIBUTE_UNQUOTED.getName().toString();
    }
}
