package valvirel.core.armr.file.cache;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.filesystem.ArmrFileSystemOperation;

import java.util.HashMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRules;
import valvirel.core.armr.file.FileSystemRuleStorage;
import valvirel.core.env.Environment;
import valvirel.core.jaf.Category;
import valvirel.core.jaf.JavaApplicationFirewall;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;

/**
 * Class {@link FileRuleCachedSecurityInterceptor} implements the {@link Category#FILE} hook interception logic to perform rule
 * evaluation. {@link FileRuleCachedSecurityInterceptor} populates a cache of rules to ensure that no synchronization between the
 * hook execution and the rule storage are require during rule enforcement enabling management operations like import and
 * enable/disable to be performed safely and efficiently.
 *
 */
public class FileRuleCachedSecurityInterceptor {

    /**
     * Read once per class load; when FILE hooks are not compiled in, every operation is allowed
     * and the cache is never touched.
     */
    private static final boolean ACTIVE = Environment.getEnvironment().shouldCompileHooks(Category.FILE);

    private final HashMap<ArmrFileSystemOperation, ArmrFileSystem> cachedRules;
    private final String parameterToIntercept;
    /**
     * Starts at 0, so the cache is first filled only once the firewall's reload counter exceeds
     * zero; until then it stays empty and everything is allowed.
     */
    private int reloadCounter = 0;
    private ArmrLogger logger;

    /**
     * Constructor
     *
     * @param parameterToIntercept {@link String} value of a path to intercept.
     */
    public FileRuleCachedSecurityInterceptor(String parameterToIntercept) {
        this.parameterToIntercept = parameterToIntercept;
        cachedRules = new HashMap<>();
    }

    /**
     * Checks if the input {@link ArmrFileSystemOperation} is allowed on the intercepted parameter.
     *
     * @param operation {@link ArmrFileSystemOperation} for evaluation.
     * @return true if the operation is allowed or false if it is not.
     */
    public boolean isOperationAllowed(ArmrFileSystemOperation operation) {
        if (!ACTIVE) {
            return true;
        }

        // Refreshed before each lookup so that a rule reload since the previous call takes effect
        // on this call.
        refreshCache();
        ArmrFileSystem rule = cachedRules.get(operation);
        // No rule for this path and operation means the operation is not restricted.
        if (rule == null) {
           return true;
        } else {
            // The logger is set whenever a non-null rule was cached, because both come from the
            // same storage in refreshCache.
            CefEvent event = logger.buildRuleExecutionEvent(rule, rule.getOperation() + " operation",
                    CefEventLimits.isAboveLimit(rule));
            event.addExtension("path", parameterToIntercept);
            event.commit();
            return isAllowed(rule.getAction().getActionType());
        }
    }


    private static boolean isAllowed(ArmrActionType actionType) {
        // ALLOW and DETECT let the operation proceed; any other action type blocks it.
        return actionType == ArmrActionType.ALLOW || actionType == ArmrActionType.DETECT;
    }

    private void refreshCache() {
        JavaApplicationFirewall jaf = Environment.getEnvironment().getJaf();
        if (jaf.getRulesReloadCounter() > reloadCounter) {

            reloadCounter = jaf.getRulesReloadCounter();
            FileSystemRuleStorage storage = (FileSystemRuleStorage) ArmrRules.getRulesFor(ArmrRuleType.FILESYSTEM);
            if (storage == null) {
                // Without filesystem storage the old rules are dropped; the previous logger is
                // kept but is unused while the cache is empty.
                cachedRules.clear();
            } else {
                logger = storage.getLogger();
                for (ArmrFileSystemOperation operation : ArmrFileSystemOperation.values()) {
                    ArmrFileSystem rule = storage.getFileAccessRule(parameterToIntercept, operation);
                    // Null results are stored too, so rules removed by a reload overwrite the
                    // entries cached earlier.
                    cachedRules.put(operation, rule);
                }
            }
        }
    }
}
