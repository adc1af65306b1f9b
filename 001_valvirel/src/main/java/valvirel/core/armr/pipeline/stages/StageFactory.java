/*
 * Builds one pipeline stage from rule arguments, a matcher type, the matcher's target and the
 * action the stage should carry.
 */
package valvirel.core.armr.pipeline.stages;

import renlera.api.http.matchers.ArmrHttpMatcherType;

import valvirel.core.armr.pipeline.PipelineAction;
import valvirel.core.armr.pipeline.PipelineStage;

public interface StageFactory {
    PipelineStage create(String[] args, ArmrHttpMatcherType matcherType,
                                      String matcherTarget, PipelineAction action);
}
