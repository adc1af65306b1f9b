/*
 * Collects validation stages for one URI and name pair and later freezes them into a single
 * pipeline. Stages are buffered until commit, which builds the pipeline once and discards the
 * buffer, so every stage must be added before commit. Before commit getValidationPipeline returns
 * null, and a second commit throws IllegalStateException.
 */
package valvirel.core.armr.http;

import sylara.misc.BuildInfo;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.ArrayList;

import valvirel.core.armr.pipeline.Pipeline;
import valvirel.core.armr.pipeline.PipelineStage;

@Inaccessible
final class InputValidationTarget
{
    private final InputValidationKey key;
    private final String name;

    private Pipeline<String> pipeline;
    /**
     * Non-null only until commit, which sets it to null once the pipeline has been built.
     */
    private ArrayList<PipelineStage<String>> pendingStages;

    InputValidationTarget(String uri, String name)
    {
        if (uri == null || name == null) {
            throw new IllegalArgumentException("Both `URI` and `name` are mandatory arguments");
        }
        this.name = name;
        this.key = InputValidationKey.keyFor(uri, name);
        this.pendingStages = new ArrayList<PipelineStage<String>>();
    }

    void addValidationStages(PipelineStage[] stages)
    {
        for (PipelineStage stage : stages) {
            this.pendingStages.add(stage);
        }
    }

    /**
     * Returns the committed pipeline's stages, or, before commit, a copy of the pending stages as
     * an array.
     */
    PipelineStage[] getValidationStages()
    {
        if (pipeline != null) {
            return pipeline.getStages();
        }
        return pendingStages.toArray(new PipelineStage[pendingStages.size()]);
    }

    public Pipeline<String> getValidationPipeline()
    {
        return pipeline;
    }

    public InputValidationKey getKey()
    {
        return key;
    }

    public String getName()
    {
        return name;
    }

    public void commit()
    {
        // Committing twice is refused; debug builds assert first, and all builds then throw
        // IllegalStateException.
        if (pipeline != null) {
            if (BuildInfo.isDebugBuild()) {
                VMLog.__assert(false, "Validation pipeline is already committed for target with key=" + key);
            }
            throw new IllegalStateException();
        }
        this.pipeline = new Pipeline<String>(this.pendingStages.toArray(new PipelineStage[pendingStages.size()]));
        this.pendingStages = null;
    }
}
