/*
 * Keeps a class-wide registry of rule storages, one slot per ArmrRuleType ordinal, in an active
 * set and a pending set. A load cycle must call prepareForNewRules, then addRule for each parsed
 * rule, then commitRules; clearPendingRules abandons the cycle instead. addRule screens each rule
 * by operating system, supported version and environment. It then sends some rule types and HTTP
 * and filesystem variants into legacy RuleSets through ArmrRuleToLegacyRule, and the rest into
 * lazily created per-type storages. commitRules swaps the pending storages in, commits each
 * non-empty one, and falls back to the previous storage of a slot whose commit fails. Readers use
 * getRulesFor and containsActiveRules without the class lock and depend on the volatile fields.
 */
package valvirel.core.armr;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleType;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrHttpFeaturePattern;
import renlera.api.library.ArmrLibrary;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.patch.ArmrPatch;
import renlera.api.process.ArmrProcess;
import renlera.api.sanitization.ArmrSanitization;
import renlera.api.socket.ArmrSocket;
import renlera.api.sql.ArmrSql;
import renlera.impl.constants.ArmrGeneralConstants;

import java.util.ArrayList;

import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.armr.http.HttpRuleStorage;
import valvirel.core.armr.patch.PatchRuleStorage;
import valvirel.core.armr.sanitization.SanitizationRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.jaf.ArmrRuleToLegacyRule;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.RuleSet;
import valvirel.core.logging.CefSeverity;
import valvirel.core.recompiler.OSInfo;

/**
 * ArmrRules.
 * <p/>
 * Class that stores, adds and commits different types of rules.
 * First you need to tell the rules you intend to store, then start adding (parsed) rules,
 * then commit the new rules, at which point the active rules are discarded.
 *
 */
public class ArmrRules {

    /**
     * Read once when the class loads; its lowercased string form is matched against each rule's
     * target OS list.
     */
    static OSInfo osInfo = OSInfo.getHostInfo();

    /**
     * A target list equal to this one, holding only the ANY key, makes a rule apply to every
     * operating system.
     */
    final static ArmrList ANY_OPERATING_SYSTEM = new ArmrList(ArmrGeneralConstants.ANY_KEY);

    /**
     * A null slot means no rules of that type. The field is volatile so unlocked readers in
     * getRulesFor see each newly swapped list.
     */
    private static volatile ArrayList<ArmrRuleStorage<? extends ArmrRule>> activeRuleStorages = createStoragesArray();
    /**
     * Non-null only between prepareForNewRules and commitRules or clearPendingRules, and only
     * touched under the class lock.
     */
    private static ArrayList<ArmrRuleStorage<? extends ArmrRule>> pendingRuleStorages;

    private static volatile boolean activeRulesExists = false;

    /**
     * Replaced by a fresh ArmrLogger on each prepareForNewRules and handed to every storage
     * created during that cycle.
     */
    private static ArmrLogger logger;

    static void setLogger(ArmrLogger logger){
        ArmrRules.logger = logger;
    }

    /**
     * A second call before commitRules or clearPendingRules throws, so a half-built pending set
     * cannot be silently replaced.
     */
    public synchronized static void prepareForNewRules() {
        if (pendingRuleStorages != null) {
            throw new IllegalStateException("Duplicate call to prepareForNewRules()");
        }
        pendingRuleStorages = createStoragesArray();
        logger = new ArmrLogger();
    }

    /**
     * Filled with one null per enum constant so set(type.ordinal(), ...) never goes out of bounds.
     */
    private static ArrayList<ArmrRuleStorage<? extends ArmrRule>> createStoragesArray() {
        final ArrayList<ArmrRuleStorage<? extends ArmrRule>> storages = new ArrayList<>();
        for (int i = 0;i < ArmrRuleType.values().length;i++) {
            storages.add(null);
        }
        return storages;
    }

    /**
     * Screens the rule in a fixed order: OS first, then required ARMR version, then environment
     * support. Each rejection is logged and returns false before the rule reaches any storage.
     */
    public synchronized static boolean addRule(final ArmrRule rule, final RuleSet[] oldRuleSets) throws InvalidRuleException {
        if (!isRuleApplicableToOs(rule)){
            logger.logRuleLoadFailure(rule, "rule is not applicable to the currently running operating system", CefSeverity.LOW);
            return false;
        }

        if (!ArmrSupport.isSupportedVersion(rule.getApp().getRequiredVersion())){
            logger.logRuleLoadFailure(rule, "agent does not support rules with " + rule.getApp().getRequiredVersion() + " ARMR version", CefSeverity.VERY_HIGH);
            return false;
        }

		if (!Environment.getEnvironment().supportsArmrRule(rule)) {
			logger.logRuleLoadFailure(rule, "rule is not supported on the " + Environment.getEnvironment(), CefSeverity.LOW);
			return false;
		}

        if (pendingRuleStorages == null) {
            throw new IllegalStateException("prepareForPendingRules() must be called before adding rules");
        }
        return addRuleIfSupported(rule, oldRuleSets);
    }

    /**
     * DNS, SOCKET and every storage-backed branch return their own result. The LIBRARY, MARSHAL,
     * PROCESS and SQL transfers, and the legacy filesystem and HTTP variants, break out and report
     * true. An InvalidRuleException from a legacy transfer propagates to the caller.
     */
    private static boolean addRuleIfSupported(final ArmrRule rule, final RuleSet[] oldRuleSets) throws InvalidRuleException {
        final ArmrRuleType ruleType = rule.getRuleType();
        switch (ruleType) {
            case DNS:
                return ArmrRuleToLegacyRule.transfer((ArmrDns)rule, oldRuleSets);

            case FILESYSTEM:
                final ArmrFileSystem ruleFileSystem = (ArmrFileSystem)rule;
                // A filesystem rule with either path-traversal flag set goes to the legacy rule
                // sets; every other filesystem rule is stored.
                if ((ruleFileSystem.onPathTraversalAbsolute() == ArmrBoolean.TRUE ||
                     ruleFileSystem.onPathTraversalRelative() == ArmrBoolean.TRUE)) {
                    ArmrRuleToLegacyRule.transferPathTraversal(ruleFileSystem, oldRuleSets);
                } else {
                    FileSystemRuleStorage storage = getRulesFor(pendingRuleStorages, ruleType);
                    if (storage == null) {
                        storage = new FileSystemRuleStorage(logger);
                        pendingRuleStorages.set(ruleType.ordinal(), storage);
                    }
                    return storage.addRule((ArmrFileSystem)rule);
                }
                break;

            case HTTP:
                final ArmrHttp ruleHttp = (ArmrHttp)rule;
                // HTTP variants are tested in this order: open redirect, authenticate, set
                // headers, XSS, then CSRF with the "synchronized-tokens" algorithm. A CSRF rule
                // with any other algorithm, and every remaining rule, falls through to
                // HttpRuleStorage.
                if (ruleHttp.isOpenRedirect() == ArmrBoolean.TRUE) {
                    ArmrRuleToLegacyRule.transferOpenRedirect(ruleHttp, oldRuleSets);
                } else if (ruleHttp.isAuthenticate() == ArmrBoolean.TRUE) {
                    ArmrRuleToLegacyRule.transferAuthenticate(ruleHttp, oldRuleSets);
                } else if (ArmrHttpFeaturePattern.SET_HEADERS.equals(ruleHttp.getSecurityFeature())) {
                    ArmrRuleToLegacyRule.transferSetHeaders(ruleHttp, oldRuleSets);
                } else if (ArmrHttpFeaturePattern.XSS.equals(ruleHttp.getSecurityFeature())) {
                    ArmrRuleToLegacyRule.transferXss(ruleHttp, oldRuleSets);
                } else if (ArmrHttpFeaturePattern.CSRF.equals(ruleHttp.getSecurityFeature()) &&
                           "synchronized-tokens".equals(ruleHttp.getCsrfConfiguration().getAlgorithm().toString())) {
                    ArmrRuleToLegacyRule.transferCsrf(ruleHttp, oldRuleSets);
                } else {
                    HttpRuleStorage storage = getRulesFor(pendingRuleStorages, ruleType);
                    if (storage == null) {
                        storage = new HttpRuleStorage(logger);
                        pendingRuleStorages.set(ruleType.ordinal(), storage);
                    }
                    return storage.addRule(ruleHttp);
                }
                break;

            case LIBRARY:
                ArmrRuleToLegacyRule.transfer((ArmrLibrary)rule, oldRuleSets);
                break;

            case MARSHAL:
                ArmrRuleToLegacyRule.transfer((ArmrMarshal)rule, oldRuleSets);
                break;

            case PATCH:
                PatchRuleStorage patchRules = getRulesFor(pendingRuleStorages, ruleType);
                if (patchRules == null) {
                    // The new patch storage is built with the currently active patch storage,
                    // which is null before any patch rules were committed.
                    PatchRuleStorage previousPatchRules = getRulesFor(ruleType);
                    patchRules = new PatchRuleStorage(logger, previousPatchRules);
                    pendingRuleStorages.set(ruleType.ordinal(), patchRules);
                }
                return patchRules.addRule((ArmrPatch)rule);

            case PROCESS:
                ArmrRuleToLegacyRule.transfer((ArmrProcess)rule, oldRuleSets);
                break;

            case SOCKET:
                return ArmrRuleToLegacyRule.transfer((ArmrSocket)rule, oldRuleSets);

            case SQL:
                ArmrRuleToLegacyRule.transfer((ArmrSql)rule, oldRuleSets);
                break;

            case SANITIZATION:
                SanitizationRuleStorage sanitizationRuleStorage = getRulesFor(pendingRuleStorages, ruleType);
                if (sanitizationRuleStorage == null) {
                    sanitizationRuleStorage = new SanitizationRuleStorage(logger);
                    pendingRuleStorages.set(ruleType.ordinal(), sanitizationRuleStorage);
                }
                return sanitizationRuleStorage.addRule((ArmrSanitization)rule);

            default:
                logger.logRuleLoadFailure(rule, "rule type " + rule.getRuleType() + " is unsupported", CefSeverity.LOW);
                return false;
        }
        // Reached only by the legacy-transfer branches that break out of the switch.
        return true;
    }

    public synchronized static void commitRules() {
        if (pendingRuleStorages == null) {
            throw new IllegalStateException("prepareForNewRules() must be called before committing rules");
        }
        // The previous active list is kept for clearing and for fallback, while the pending list
        // is published at once; readers may briefly see storages that are not yet committed.
        final ArrayList<ArmrRuleStorage<? extends ArmrRule>> activeStorages = activeRuleStorages;
        activeRuleStorages = pendingRuleStorages;
        // A fresh list collects the final storage for each slot; slots never set stay null.
        pendingRuleStorages = createStoragesArray();
        boolean activeRulesExists = false;
        for (int i = 0;i < activeRuleStorages.size();i++) {
            ArmrRuleStorage<? extends ArmrRule> rulesToCommit = activeRuleStorages.get(i);

            // The previous storage is cleared when the new slot is null or holds rules; a new but
            // empty storage leaves the old one uncleared, and that slot ends up null either way.
            if (rulesToCommit == null || !rulesToCommit.isEmpty()) {
                ArmrRuleStorage<? extends ArmrRule> rulesToClear = activeStorages.get(i);
                if (rulesToClear != null) {
                    rulesToClear.clear();
                }
            }

            if (rulesToCommit != null && !rulesToCommit.isEmpty()) {
                if (rulesToCommit.commit()) {
                    activeRulesExists = true;
                } else if((rulesToCommit = activeStorages.get(i)) != null && !rulesToCommit.isEmpty()){
                    activeRulesExists = true;
                }
                pendingRuleStorages.set(i,rulesToCommit);
            }
        }
        // The final list is published, and pending is reset to null, so the next cycle must call
        // prepareForNewRules again.
        activeRuleStorages = pendingRuleStorages;
        ArmrRules.activeRulesExists = activeRulesExists;
        pendingRuleStorages = null;
    }

    public synchronized static void clearPendingRules() {
        pendingRuleStorages = null;
    }

    /**
     * Unlocked read. The cast is unchecked, so the caller must ask for the storage class that
     * matches the type, for example PATCH with PatchRuleStorage, or a ClassCastException follows
     * at the assignment.
     */
    public static <T extends ArmrRuleStorage> T getRulesFor(final ArmrRuleType type) {
        return activeRuleStorages == null ? null : getRulesFor(activeRuleStorages, type);
    }

    private static <T extends ArmrRuleStorage> T getRulesFor(final ArrayList<ArmrRuleStorage<? extends ArmrRule>> storages, final ArmrRuleType type) {
        return (T)storages.get(type.ordinal());
    }

    private static boolean isRuleApplicableToOs(ArmrRule rule){
        final ArmrList targetOsList = rule.getTargetOSList();
        if (targetOsList.equals(ANY_OPERATING_SYSTEM)) {
            return true;
        }

        // Matching is by the host's lowercased OS string, so a target list must hold lowercase
        // names to match.
        return targetOsList.contains(new ArmrConstant(osInfo.toString().toLowerCase()));
    }

    /**
     * Reflects only the last completed commitRules and is read without the class lock.
     */
    static boolean containsActiveRules() {
        return activeRulesExists;
    }
}
