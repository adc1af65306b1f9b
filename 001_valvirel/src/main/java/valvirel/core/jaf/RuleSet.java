package valvirel.core.jaf;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import valvirel.core.logging.CefEventType;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintData;

/**
 * Encapsulates a set of Rules for a given RuleType.
 * Rules must be added one-by-one using addRule().
 */
@Inaccessible
public abstract class RuleSet {
    
    /**
     * A read-only rule set that always returns NULL when getRule() is called.
     * Can be used as a placeholder when a ruleset is expected to be read-only.
     */
   public static final RuleSet EMPTY = new RuleSet() {
       // Always misses, so getTypedRule returns the NOOP rule for every query.
       protected Rule getRule(String parameter) {
           return null;
       }
       
        // Rules added here are discarded, keeping this set empty.
        public void addRule(Rule r) throws InvalidRuleException {
            // Do nothing
        }

        public boolean isEmpty() {
            return true;
        }

        public List<? extends Rule> getAllRules() {
                        return Collections.emptyList();
        }
   };
   
   /**
    * Built when the class loads, so RuleFactory.install() must have run before RuleSet is first
    * used.
    */
   private static RuleSet[] jvcRuleSet = newRuleSetArray();
   
   
   /**
    * True if at least one of the tainted JVC rule sets was populated. Since more than one is possible we need a flag
    * for efficiency.
    */
    private static boolean taintedRuleCreated = false;


   private static boolean hasTaintedRuleBeenCreated() {
    return taintedRuleCreated;
    }

    private static void setTaintedRuleCreated(boolean taintedRuleCreated) {
        RuleSet.taintedRuleCreated = taintedRuleCreated;
    }
    
    /**
     * Creates and intializes an array of JVC rule sets, one per rule type.
     * @return a new array.
     */
    public static RuleSet[] newRuleSetArray() {
        // Indexed by ordinal, so the array length must match the number of RuleType constants.
        RuleSet[] result = new RuleSet[RuleType.CACHED_VALUES.length];
        for (RuleType type : RuleType.CACHED_VALUES) {
            result[type.ordinal()] = RuleFactory.createRuleSet(type);
        }
        return result;
     }

    /**
     * Set an array of new RuleSet objects and notify the container about
     * a new policy. The container can however be dead.
     * @param container object that may need to be notified.
     * @param rsets a new array
     */
    public static void setNewRules(RuleSetOwner container, RuleSet[] rsets) {
        // Order matters: old sets are deactivated before replacement, the tainted flag is set
        // before the container reads it, and activation comes last.
        boolean notify = false;
        // The flag is recomputed on every call, including when rsets is null and the current sets
        // are kept.
        setTaintedRuleCreated(false);
        if (rsets != null) {
            callRulesetsDeactivated(jvcRuleSet);
            setJvcRuleSet(rsets);
            // Every element of rsets must be non-null, since each one is asked for its rules here.
            enableTaintSources(rsets);
            notify = true;
        }

        // checks the currently installed rule sets, new or kept
        if (containsTaintedRule()) {
            // Set before notifyNewRules, because updateTaintMode copies this flag into the
            // container.
            setTaintedRuleCreated(true);
        }

        if (notify) {
            // Only a real replacement notifies the container; a null rsets leaves its tainting
            // mode untouched.
            notifyNewRules(container);
        } 
        
        // now defer the notification that a ruleset went active:
        rulesetsActivated(rsets);
    }

    private static void enableTaintSources(RuleSet[] rsets) {
        // Starts empty, so sources enabled by an earlier policy are turned off unless a current
        // tainted rule names them again.
        EnumSet<TaintData.Source> taintSources = EnumSet.noneOf(TaintData.Source.class);
        for (RuleSet rs : rsets) {
            for (Rule rule : rs.getAllRules()) {
                if (rule instanceof TaintedRule) {
                    for (TaintData.Source s : ((TaintedRule)rule).getTaintSources().getSources()) {
                        VMLog.debug(LogCategory.TAINTING, "Enabling taint source: " + s);
                        taintSources.add(s);
                    }
                }
            }
        }
        TaintBackend.setTaintSources(taintSources); 
    }

    private static boolean containsTaintedRule() {
        // Reads the installed sets, so it must run after setJvcRuleSet.
        for (RuleType rType : RuleType.getTaintedRuleTypes()) {
            if (!isEmpty(rType))
                return true;
        }
        return false;
    }

    private static void notifyNewRules(RuleSetOwner container) {
        // A dead container is skipped without error.
        if (!container.containerIsDead()) {
            updateTaintMode(container);
        }
    }
    
    /**
     * Called once the new RuleSets are installed and active.
     */
    private static void rulesetsActivated(RuleSet[] rsets) {
        if (rsets != null) {
            for (RuleSet rs : rsets) {
                rs.onRulesetActivated();
            }
        }
    }
    
    /**
     * This should be called when the new RuleSets are in the process of becoming active.
     */
    private static void callRulesetsDeactivated(RuleSet[] oldrsets) {
        if (oldrsets != null) {
            for (RuleSet rs : oldrsets) {
                rs.onRulesetDeactivated();
            }
        }
    }
    
    /**
     * Returns false and changes nothing when the container does not support tainting.
     */
    public static boolean updateTaintMode(RuleSetOwner container) {
        boolean container_supports_tainting = container.isTaintingSupported();
        if (container_supports_tainting) {
            container.setTaintingEnabled(hasTaintedRuleBeenCreated());
        }
        return container_supports_tainting;
    }
    
    public static RuleSet getJvcRuleSet(RuleType rType) {
        return jvcRuleSet[rType.ordinal()];
    }

    /**
     * Old rules log unlink then unload; new rules log load then link, before the array is swapped.
     */
    private static void setJvcRuleSet(RuleSet[] ruleSets) {
        // unlink, unload for existing ones:
        logRuleLoading(jvcRuleSet, CefEventType.UNLINK_RULE, CefEventType.UNLOAD_RULE);

        // load then link for new sets:
        logRuleLoading(ruleSets, CefEventType.LOAD_RULE, CefEventType.LINK_RULE);

        jvcRuleSet = ruleSets;
    }

    private static void logRuleLoading(final RuleSet[] ruleSets, final CefEventType firstEventType, final CefEventType secondEventType) {
        if (ruleSets == null) {
            return; // no logging to do
        }

        for (final RuleSet ruleSet : ruleSets) {
            if (ruleSet instanceof CSRFConfigRuleSet) {
                // CSRF config rule sets are not logged
                continue;
            }
            for (final Rule rule : ruleSet.getAllRules()) {
                if (rule == null) {
                    // skip null rule
                    continue;
                }
                // Two events per rule, in the order the caller passed them.
                rule.logRuleLifecycleEvent(firstEventType);
                rule.logRuleLifecycleEvent(secondEventType);
            }
        }
    }
    
    public static boolean isEmpty(RuleType rType) {
        return getJvcRuleSet(rType).isEmpty();
    }
    
    /**
     * Generic type-safe query on the underlying ruleset.
     * @param <T> a Rule subclass that returned by this ruleset
     * @param r
     * @param parameter
     * @return a Rule instance matching the parameter, or the NOOP rule of the type
     */
    public static <T extends Rule> T getTypedRule(final RuleType r,
            final String parameter) {

        // A null parameter also falls back to the NOOP rule.
        final Rule rule = getRule(r, parameter);
        
        // When there is no Rule for the given parameter,
        // fall back to the NOOP Rule of the type.
        
        final T value;
        if (rule == null) {
            // The cast is unchecked; a wrong T surfaces as ClassCastException at the caller's
            // assignment, not here.
            value = (T) RuleFactory.getNoopRule(r);
        } else {
            value = (T) rule;
        }
        
        // WARNING: there is a cast to <T> behind this return
        //noinspection unchecked
        return value;
    }
    
    private static RuleSet getRuleset(RuleType rType) {
        return getJvcRuleSet(rType);
    }
    
    /**
     * Get a Rule of the given type matching the parameter.
     * @return the chosen Rule, or NULL if none is found.
     */
    public static Rule getRule(final RuleType rType, final String parameter) {
        // A null parameter never reaches the rule set.
        if (parameter == null) {
            return null;
        }

        // get the set
        final Rule ret = getRuleset(rType).getRule(parameter);
        if (ret != null) {
            return ret;
        }
        
        // no match found, return null
        return null;
    }

    /**
     * Add all rules to this ruleset; 
     * @param rules
     * @throws InvalidRuleException if one of the rules is not properly configured.
     */
    public final void addAll(final Collection<? extends Rule> rules) throws InvalidRuleException {
        // Stops at the first invalid rule; rules added before it stay in the set.
        for (Rule rule : rules) {
            addRule(rule);
        }
    }

    /**
     * Get a Rule matching the parameter.
     * @param parameter
     * @return the chosen Rule; can be NULL if none matches.
     */
    protected abstract Rule getRule(String parameter);
    
    /**
     * Add this rule to the set.
     * @param aRule 
     * @throws InvalidRuleException
     */
    public abstract void addRule(Rule aRule) throws InvalidRuleException;
    
    /** 
     * True if this set has no rules.
     * @return 
     */
    public abstract boolean isEmpty();
    
    /**
     * Get a list of all rules.
     * WARNING: it is up to the caller to not write to the list to not modify the set
     * @return all rules explicity added to this set.
     */
    public abstract List<? extends Rule> getAllRules();
    
    /**
     * Hook for subclass.
     * Called after the new rule sets are installed and active.
     */
    protected void onRulesetActivated() {}
    
    /**
     * Hook for subclass.
     * Called before the RuleSet is replaced with a new one.
     */
    protected void onRulesetDeactivated() {}
}
