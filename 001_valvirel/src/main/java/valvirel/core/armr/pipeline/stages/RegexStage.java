package valvirel.core.armr.pipeline.stages;

import sylara.unsafe.Inaccessible;

import java.util.regex.Pattern;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * Accepts values that the rule's regular expression matches as a whole.
 */
@Inaccessible
public class RegexStage extends PipelineStage<String> {

    private final Pattern pattern;

    /**
     * @throws java.util.regex.PatternSyntaxException for an invalid expression
     */
    public RegexStage(String target, PipelineAction<String> action, String regex) {
        super(target, action);
        this.pattern = Pattern.compile(regex);
    }

    /**
     * A value that does not match cannot be mended, so it becomes the empty string.
     */
    @Override
    public String correct(String input) {
        return "";
    }

    @Override
    public final boolean isValid(String input) {
        return input != null && pattern.matcher(input).matches();
    }

    @Override
    public String getValidationDescription() {
        return pattern.pattern();
    }
}
