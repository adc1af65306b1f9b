package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import valvirel.core.SingletonGuard;
import valvirel.core.config.BuiltInSelfTest;

/**
 * Creates RuleSet and Rule objects.
 */
@Inaccessible
public abstract class RuleFactory {
   
    // This Factory must be installed before use:
    private static RuleFactory impl = null;
    
    /**
     * We pre-compute a map of NOOP rules per rule type.
     */
    private static EnumMap<RuleType, Rule> NOOP_RULES = null;
    
    /**
     * Install a singleton instance of the implementation code.
     * Installing a second time is reported to the SingletonGuard.
     * @param impl the factory
     */
    public static synchronized void install(RuleFactory impl) {
        // If the guard returns instead of throwing, the new factory still replaces the old one and
        // the NOOP rules are rebuilt from it.
        if (RuleFactory.impl != null) {
            SingletonGuard.onAttemptToSetAgain("RuleFactory is already set");
        }
        RuleFactory.impl = impl;
        
        // Can compute NOOP rules now.
        NOOP_RULES = makeNoopRules();
    }
    
    /**
     * Returns null when the guard returns without throwing, so callers then fail on the null
     * factory.
     */
    private static RuleFactory getFactory() {
        RuleFactory f = impl;
        if (f == null) {
            SingletonGuard.onNeverInitialized(BuiltInSelfTest.ENVIRONMENT, "RuleFactory is not loaded");
        }
        return f;
    }
    
    /****************** RuleSet Creation Methods *******************************/
    
    /**
     * Factory method to create a RuleSet object.
     * @param ruleType
     * @return a new RuleSet
     * @see #getNoopRule(RuleType) 
     */
    protected abstract RuleSet createRuleSetImpl(RuleType ruleType);
    
    /**
     * Factory method to create a RuleSet object.
     * This just forwards to the underlying instance's createRuleSetImpl().
     * @param ruleType
     * @return a new RuleSet
     * @see #getNoopRule(RuleType) 
     */
    static RuleSet createRuleSet(RuleType ruleType) {
        // Needs an installed factory; RuleSet's static rule set array is built through here when
        // RuleSet is first loaded.
        return getFactory().createRuleSetImpl(ruleType);
    }
    
    /**
     * Generate a set NOOP rule objects, one for each rule type.
     * @return a set of Rule objects that can be used as placeholders.
     */
    private static EnumMap<RuleType, Rule> makeNoopRules() {
        // Holds one entry for every RuleType, so getNoopRule never misses a key once the map is
        // built.
        EnumMap<RuleType, Rule> set = new EnumMap<RuleType, Rule>(RuleType.class);
        for (RuleType type : RuleType.values()) {
            set.put(type, createNoopRule(type));
        }
        return set;
    }

    /**
     * Utility method to return a placeholder Rule object for a query that
     * has no matching rule in the set.  We return an ALLOW rule so that the
     * query is permitted.
     * @param type
     * @return NOOP rule for that type
     */
    static Rule getNoopRule(final RuleType type) {
        // Lazy build covers callers that reach here before install() has filled the map; it still
        // needs an installed factory.
        if (NOOP_RULES == null) {
            // Not synchronized: building the map more than once is harmless.
            NOOP_RULES = makeNoopRules();
        }
        return NOOP_RULES.get(type);
    }
    
    /**
     * Create one or more Rule objects from a single rule header.
     * @param type declared rule type
     * @param header additional header parameter which will be the Rule's parameter
     * @param fallbackAction default action
     * @param armrRule optional preconfigured parameters map(only used for TaintedRule).
     * @return a list of rules created from the header parameter
     * @throws InvalidRuleException
     */
    static List<Rule> generateRulesFromParameter(
            final RuleType type, final String header,
            final Action fallbackAction,
            final ArmrActionableRule armrRule)
            throws InvalidRuleException {
        // batch and fwd
        return generateRulesFromParameters(type, Arrays.asList(header), fallbackAction, armrRule);
    }
    
    /**
     * Create one or more Rule objects from many rule headers.
     * @param type declared rule type
     * @param headers additional header parameters, each of which will be a Rule's parameter
     * @param fallbackAction default action
     * @param armrRule optional preconfigured parameters map(only used for TaintedRule).
     * @return a list of rules, one per header parameter
     * @throws InvalidRuleException
     */
    static List<Rule> generateRulesFromParameters(
            final RuleType type, final List<String> headers,
            final Action fallbackAction,
            final ArmrActionableRule armrRule)
            throws InvalidRuleException {
        
        // An empty header list yields an empty rule list and creates no rules.
        final List<Rule> rules = new ArrayList<Rule>();

        // create rules from that batch;
        // the first rule created becomes the parent of all following ones
        Rule grandParent = null;
        // Headers [a, b, c] give rule a with no parent, then b and c both with a as parent, not as
        // a chain.
        for (String parameter : headers) {
            Rule newRule = createRule(type, parameter, fallbackAction,
                    grandParent,
                    armrRule);
            // Only the first rule created becomes the parent; later rules never replace it.
            grandParent = (grandParent == null) ? newRule : grandParent;
            rules.add(newRule);
        }
        return rules;
    }
    
    /**
     * Creates a rule without a parameter or parent rule.
     * @param type
     * @return a rule to use for NOOP
     */
    private static Rule createNoopRule(final RuleType type) {
        // A NOOP rule has no parameter, no parent and no Arm'R parameters, and always allows.
        try {
            return createRule(type, null, Action.ALLOW, null, null);
        } catch (final InvalidRuleException cannotHappen) {
            // An invalid NOOP rule means the factory itself is broken, so this is raised as an
            // error, not a checked exception.
            throw new InternalError("Creation of the NOOP rule for " + type
                    + " failed: " + cannotHappen.getMessage());
        }
    }
    
    /**
     * Factory method to create a Rule.
     * @param type
     * @param parameter the rule's parameter
     * @param fallbackAction a default action used if the action is missing.
     * @param parentRule previous rule of same type, or NULL
     * @param armrRule default parameters
     * @return a new Rule.
     * @throws InvalidRuleException 
     */
    protected abstract Rule createRuleImpl(final RuleType type,
            final String parameter, final Action fallbackAction,
            final Rule parentRule, final ArmrActionableRule armrRule)
            throws InvalidRuleException;
    
    /**
     * Create a rule through the installed factory.
     * @param type matching rule type
     * @param parameter the rule's parameter
     * @param fallbackAction used if the <action> parameter could not be found
     * @param parent previous rule of same type, or NULL
     * @param armrParams
     * @return a new Rule, or throws an invalid rule exception
     */
    private static Rule createRule(final RuleType type,
            final String parameter, final Action fallbackAction,
            final Rule parent, final ArmrActionableRule armrParams)
            throws InvalidRuleException {
        
        return getFactory().createRuleImpl(type, parameter, fallbackAction, parent, armrParams);
    }

}
