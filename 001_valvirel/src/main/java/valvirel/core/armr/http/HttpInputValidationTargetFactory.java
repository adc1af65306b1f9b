/*
 * Builds the InputValidationTarget objects for one HTTP input validation rule, one per pair of URI
 * and target name, each with stages from HttpValidationStageFactory. If a rule lists no target
 * names, the validation type's string is used as the single name.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpValidationType;

import sylara.unsafe.Inaccessible;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.pipeline.PipelineStage;

@Inaccessible
final class HttpInputValidationTargetFactory {

    /**
     * The result is the cross product of URIs and names, ordered by URI first. For example, URIs
     * {"/a","/b"} and names {"id","token"} give four targets: (/a,id), (/a,token), (/b,id),
     * (/b,token).
     */
    static InputValidationTarget[] createTargets(ArmrHttp rule, ArmrLogger logger) {
        String[] targetNames = HttpArmrRuleReader.getTargetNames(rule);
        if (targetNames == null || targetNames.length == 0) {
            // last resort target name is the validation type
            String name = HttpArmrRuleReader.getValidationType(rule);
            targetNames = new String[]{name};
        }
        String[] uris = HttpArmrRuleReader.getUris(rule);
        // Header names ignore case: they are stored lower case, as the header lookup reads them.
        boolean headers = rule.getInputValidation().getType() == ArmrHttpValidationType.HEADERS;
        InputValidationTarget[] targets = new InputValidationTarget[uris.length* targetNames.length];
        int index = 0;
        for (String uri : uris) {
            for (String targetName : targetNames) {
                // The stage factory is called once per pair and receives the name as written in
                // the rule. Only the stored target name is lowercased for headers.
                PipelineStage[] stages = HttpValidationStageFactory.createValidationStages(rule, targetName, logger);
                targets[index++] = createTarget(uri, headers ? targetName.toLowerCase() : targetName, stages);
            }
        }
        return targets;
    }

    private static InputValidationTarget createTarget(String uri, String targetName, PipelineStage[] stages) {
        InputValidationTarget target = new InputValidationTarget(uri, targetName);
        target.addValidationStages(stages);
        return target;
    }
}
