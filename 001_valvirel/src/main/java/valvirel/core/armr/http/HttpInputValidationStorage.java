/*
 * Holds HTTP input validation rules for parameters, cookies, headers and the request method. Each
 * kind has two maps: one keyed by URI plus name, and a catch-all keyed by name alone for rules
 * that apply to all URIs. addRule turns a rule into targets through
 * HttpInputValidationTargetFactory and merges any target whose key is already present by adding
 * its pipeline stages. commit then copies each catch-all target's stages into every specific
 * target with the same name and commits all targets. Lookups try the specific map and fall back to
 * the catch-all by name.
 */
package valvirel.core.armr.http;

import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpValidationType;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.armr.pipeline.PipelineStage;
import valvirel.core.logging.CefSeverity;

/**
 * This class handles HttpInputValidation {@link ArmrHttp} ARMR rules
 *
 */
@Inaccessible
final class HttpInputValidationStorage extends ArmrRuleStorage<ArmrHttp> {

    /**
     * This is the same "" that HttpArmrRuleReader.getUris returns for a rule listing no URIs, so
     * such rules land in the catch-all maps.
     */
    static final String ALL_URIS = "";

    /**
     * URI-specific targets, one map per validation type, keyed by URI and target name together.
     */
    private final HashMap<InputValidationKey, InputValidationTarget> parameterTargets    = new HashMap<>();
    private final HashMap<InputValidationKey, InputValidationTarget> cookieTargets       = new HashMap<>();
    private final HashMap<InputValidationKey, InputValidationTarget> headerTargets       = new HashMap<>();
    private final HashMap<InputValidationKey, InputValidationTarget> methodTargets       = new HashMap<>();

    /**
     * Catch-all targets keyed only by target name, because they match any URI.
     */
    private final HashMap<String, InputValidationTarget> parameterTargetForAll    = new HashMap<>();
    private final HashMap<String, InputValidationTarget> cookieTargetForAll       = new HashMap<>();
    private final HashMap<String, InputValidationTarget> headerTargetForAll       = new HashMap<>();
    private final HashMap<String, InputValidationTarget> methodTargetForAll       = new HashMap<>();

    /**
     * Both flags are set only by setRuleStorageState and reset only by clear. Parameters, cookies
     * and headers share the first flag, so any one of them enables all three lookups.
     */
    private boolean hasInputValidationRules;
    private boolean hasMethodValidationRules;

    HttpInputValidationStorage(ArmrLogger logger) {
        super(logger);
    }

    @Override
    public boolean addRule(ArmrHttp rule) {
        ArmrHttpValidationType type = rule.getInputValidation().getType();

        // Only these four types have maps. Any other type is logged as a link failure and the rule
        // is dropped before targets are built, which also keeps the default branches of the map
        // selectors unreachable from here.
        if (type != ArmrHttpValidationType.PARAMETERS &&
            type != ArmrHttpValidationType.COOKIES &&
            type != ArmrHttpValidationType.HEADERS &&
            type != ArmrHttpValidationType.METHOD) {
            logger.logRuleLinkFailure(rule,
                                      "Invalid validation type from ARMR Http rule: " + type,
                                      CefSeverity.VERY_HIGH);
            return false;
        }

        InputValidationTarget[] targets = HttpInputValidationTargetFactory.createTargets(rule, logger);

        // The flag for the type is set once per target. HttpArmrRuleReader.getUris and the
        // factory's name fallback each give at least one entry, so every accepted rule sets its
        // flag.
        for (InputValidationTarget target : targets) {
            addTarget(type, target);
            setRuleStorageState(type);
        }
        return true;
    }

    private void setRuleStorageState(ArmrHttpValidationType type) {
        switch (type) {
            case PARAMETERS:
            case COOKIES:
            case HEADERS:
                hasInputValidationRules = true;
                break;
            case METHOD:
                hasMethodValidationRules = true;
                break;
            default:
                break;
        }
    }

    private void addTarget(ArmrHttpValidationType type, InputValidationTarget target) {
        InputValidationKey key = target.getKey();

        // Merging by key lets several rules on the same name and URI all apply. Their stages are
        // added to the first stored target instead of replacing it.
        if (key.getUri().equals(ALL_URIS)) {
            HashMap<String, InputValidationTarget> allUrisMap = getMapForAllUris(type);

            InputValidationTarget existingTarget = allUrisMap.get(key.getName());
            if (null != existingTarget) {
                existingTarget.addValidationStages(target.getValidationStages());
            } else {
                allUrisMap.put(key.getName(), target);
            }
        } else {
            HashMap<InputValidationKey, InputValidationTarget> map = getMapForSpecificTarget(type);

            if (map.containsKey(key)) {
                map.get(key).addValidationStages(target.getValidationStages());
            } else {
                map.put(key, target);
            }
        }
    }

    private HashMap<InputValidationKey, InputValidationTarget> getMapForSpecificTarget(ArmrHttpValidationType type) {
        switch (type) {
            case PARAMETERS:
                return  parameterTargets;
            case COOKIES:
                return  cookieTargets;
            case HEADERS:
                return  headerTargets;
            case METHOD:
                return methodTargets;
            default:
                throw new IllegalArgumentException("Invalid validation type: " + type);
        }
    }

    private HashMap<String, InputValidationTarget> getMapForAllUris(ArmrHttpValidationType type) {
        switch (type) {
            case PARAMETERS:
                return  parameterTargetForAll;
            case COOKIES:
                return cookieTargetForAll;
            case HEADERS:
                return headerTargetForAll;
            case METHOD:
                return methodTargetForAll;
            default:
                throw new IllegalArgumentException("Invalid validation type: " + type);
        }
    }

    /**
     * Parameter names are matched exactly as given, with no case folding.
     */
    InputValidationTarget getTargetForParameter(String uri, String parameterName) {
        if (!hasInputValidationRules) {
            return null;
        }

        InputValidationKey specific = InputValidationKey.keyFor(uri, parameterName);
        InputValidationTarget target = parameterTargets.get(specific);
        if (target != null) return target;
        return parameterTargetForAll.get(specific.getName());
    }

    InputValidationTarget getTargetForCookie(String uri, String cookieName) {
        if (!hasInputValidationRules) {
            return null;
        }
        InputValidationKey specific = InputValidationKey.keyFor(uri, cookieName);
        InputValidationTarget target = cookieTargets.get(specific);
        if (target != null) return target;
        return cookieTargetForAll.get(specific.getName());
    }

    InputValidationTarget getTargetForHeader(String uri, String headerName) {
        if (!hasInputValidationRules) {
            return null;
        }
        // Header names are lowercased here because the factory stores header target names
        // lowercased. For example, "Content-Type" and "content-type" reach the same target.
        InputValidationKey specific = InputValidationKey.keyFor(uri, headerName.toLowerCase());
        InputValidationTarget target = headerTargets.get(specific);
        if (target != null) return target;
        return headerTargetForAll.get(specific.getName());
    }

    InputValidationTarget getTargetForMethod(String uri) {
        if (!hasMethodValidationRules) {
            return null;
        }
        // Method targets are looked up under the name "method" for both specific and catch-all URIs.
        InputValidationKey specific =
                InputValidationKey.keyFor(uri, ArmrHttpValidationType.METHOD.toString());
        // A METHOD rule with no target names gets the type's string as its name from the factory,
        // which matches the name this key uses.
        InputValidationTarget target = methodTargets.get(specific);
        if (target != null) return target;
        return methodTargetForAll.get(specific.getName());
    }

    final boolean hasInputValidationRules() {
        return hasInputValidationRules;
    }

    final boolean hasMethodValidationRules() {
        return hasMethodValidationRules;
    }

    /**
     * Inlining has to happen before the specific targets are committed so that their committed
     * stages include the catch-all ones. For example, a catch-all "id" with stage A and a specific
     * ("/login", "id") with stage B leave the "/login" target holding both B and A. A lookup for
     * "/other" falls back to the catch-all target, which holds only A.
     */
    @Override
    public boolean commit() {
        // move the validation stages of "all uris" targets into the applicable specific targets
        inlineStages(parameterTargetForAll.values(), parameterTargets);
        commit(parameterTargets.values());
        inlineStages(cookieTargetForAll.values(), cookieTargets);
        commit(cookieTargets.values());
        inlineStages(headerTargetForAll.values(), headerTargets);
        commit(headerTargets.values());
        inlineStages(methodTargetForAll.values(), methodTargets);
        commit(methodTargets.values());
        // then commit the "all uris" targets
        commit(parameterTargetForAll.values());
        commit(cookieTargetForAll.values());
        commit(headerTargetForAll.values());
        commit(methodTargetForAll.values());
        return true;
    }

    /**
     * Only specific maps of the same validation type are searched. A catch-all cookie target never
     * adds stages to a parameter target with the same name.
     */
    private static void inlineStages(Collection<InputValidationTarget> allTargets,
                                     HashMap<InputValidationKey, InputValidationTarget> specificTargets) {
        if (allTargets.isEmpty()) {
            return; // no "all-uri" targets -> nothing to do
        }
        for (InputValidationTarget allUris : allTargets) {
            ArrayList<InputValidationTarget> matching = getInputValidationTargetsByName(specificTargets, allUris.getName());
            PipelineStage[] stages = allUris.getValidationStages();
            for (InputValidationTarget target : matching) {
                target.addValidationStages(stages);
            }
        }
    }

    /**
     * This is a linear scan over all specific targets, so inlining costs the number of catch-all
     * targets times the number of specific targets. A name may match several targets, one per URI.
     */
    private static ArrayList<InputValidationTarget> getInputValidationTargetsByName(
            HashMap<InputValidationKey, InputValidationTarget> specificTargets, String targetName) {
        ArrayList<InputValidationTarget> targets = new ArrayList<>();
        for (InputValidationTarget target : specificTargets.values()) {
            if (target.getName().equals(targetName)) {
                targets.add(target);
            }
        }
        return targets;
    }

    private static void commit(Collection<InputValidationTarget> targets) {
        for (InputValidationTarget target : targets) {
            target.commit();
        }
    }

    /**
     * Always reports non-empty, whatever the maps hold.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.HTTP;
    }

    /**
     * Resetting the flags makes every lookup return null until new rules are added.
     */
    @Override
    public void clear() {
        parameterTargets.clear();
        cookieTargets.clear();
        headerTargets.clear();
        methodTargets.clear();

        parameterTargetForAll.clear();
        cookieTargetForAll.clear();
        headerTargetForAll.clear();
        methodTargetForAll.clear();

        hasInputValidationRules = false;
        hasMethodValidationRules = false;
    }
}
