package valvirel.core.armr.pipeline.stages;

import sylara.unsafe.Inaccessible;

import java.util.Arrays;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

/**
 * Accepts only the given values, such as the allowed HTTP methods.
 */
@Inaccessible
public class OneOfStringsStage extends PipelineStage<String> {

    private final String[] values;

    public OneOfStringsStage(String target, PipelineAction<String> action, String[] values) {
        super(target, action);
        this.values = values.clone();
    }

    /**
     * Any other value cannot be mended, so it becomes the empty string.
     */
    @Override
    public String correct(String input) {
        return "";
    }

    @Override
    public final boolean isValid(String input) {
        return input != null && Arrays.asList(values).contains(input);
    }

    @Override
    public String getValidationDescription() {
        return Arrays.toString(values);
    }
}
