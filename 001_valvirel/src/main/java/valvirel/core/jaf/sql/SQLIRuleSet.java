/*
 * Holds at most one SQLIRule per detection mode, keyed in a HashMap. addRule checks a rule before
 * storing it and rejects a null mode, a mode that is already taken, and any rule that
 * isDuplicateOf reports as overlapping an existing one. Lookup by name goes through
 * SQLIDetectionMode.valueOf, so a name that is not an exact constant throws
 * IllegalArgumentException.
 */
package valvirel.core.jaf.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.Rule;
import valvirel.core.jaf.RuleSet;

public class SQLIRuleSet extends RuleSet
{
    private HashMap<SQLIDetectionMode, SQLIRule> sqliRules;

    public SQLIRuleSet()
    {
        this.sqliRules = new HashMap<SQLIDetectionMode, SQLIRule>();
    }

    @Override
    public Rule getRule(String name)
    {
        return getRule(SQLIDetectionMode.valueOf(name));
    }

    Rule getRule(SQLIDetectionMode mode)
    {
        return this.sqliRules.get(mode);
    }

    @Override
    public List<Rule> getAllRules()
    {
        // Returns a fresh list in HashMap iteration order, so changing the list does not change
        // the set.
        return new ArrayList<Rule>(this.sqliRules.values());
    }

    @Override
    public boolean isEmpty()
    {
        return this.sqliRules.isEmpty();
    }

    @Override
    public void addRule(Rule newRuleBase) throws InvalidRuleException
    {
        // Any rule that is not an SQLIRule fails here with ClassCastException.
        SQLIRule newRule = (SQLIRule) newRuleBase;

        SQLIDetectionMode mode = newRule.getDetectionMode();

        if (mode == null) {
            throw new InvalidRuleException("DetectionMode cannot be null");
        }

        if (getRule(mode) != null) {
            throw new InvalidRuleException(
                "Only one SQLi rule is allowed with DetectionMode=" + mode);
        }

        // Same mode with the same vendor is already caught above, so in practice this loop rejects
        // a second auto-detecting rule that uses a different mode.
        for (Map.Entry<SQLIDetectionMode, SQLIRule> entry : sqliRules.entrySet()) {
            SQLIRule ruleEntry = entry.getValue();
            if (newRule.isDuplicateOf(ruleEntry)) {
                throw new InvalidRuleException("There are duplicates among SQLi rules");
            }
        }

        this.sqliRules.put(mode, newRule);
    }
}
