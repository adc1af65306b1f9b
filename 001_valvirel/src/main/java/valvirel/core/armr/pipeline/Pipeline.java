/*
 * Runs a value through a fixed, ordered list of validation stages. Each stage may pass the value
 * on, replace it, or end the run by returning null. The constructor rejects an empty stage array
 * or null entries, then sorts its own array by each stage's action ranking. That order then holds
 * for every later run.
 */
package valvirel.core.armr.pipeline;

import sylara.misc.BuildInfo;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.Arrays;

import valvirel.core.utils.ArraysUtils;

@Inaccessible
public final class Pipeline<T> {
    private final static boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

    private final PipelineStage[] stages;

    public Pipeline(PipelineStage[] stages) {
        this.stages = ArraysUtils.copyOf(stages, stages.length);
        validateStages();
        // Sorting comes after validation because compareTo reads each stage's action, which a null
        // entry does not have.
        Arrays.sort(this.stages);
    }

    private void validateStages() throws IllegalArgumentException {
        if (stages == null || stages.length == 0) {
            if (DEBUG_BUILD) {
                VMLog.__assert(false, "Pipeline stage array is not initialized");
            }
            throw new IllegalArgumentException();
        }
        for (PipelineStage stage: stages) {
            if (stage == null) {
                if (DEBUG_BUILD) {
                    VMLog.__assert(false, "Not all pipeline stages are initialized.");
                }
                throw new IllegalArgumentException();
            }
        }
    }

    public T run(T input) {
        T data = input;
        for (PipelineStage<T> stage: stages) {
            data = stage.run(data);
            if (data == null) {
                // A null from a stage ends the run. If that stage's action allows, the original
                // input is returned and any earlier stage's output is dropped; otherwise the whole
                // result is null.
                return stage.getPipelineAction().isAllowed() ? input : null;
            }
        }
        return data;
    }

    public PipelineStage[] getStages() {
        return ArraysUtils.copyOf(stages, stages.length);
    }
}
