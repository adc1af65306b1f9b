package valvirel.core.jaf.search;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.impl.interpreter.ArmrAppReader;
import valvirel.core.jaf.InstalledRuleSets;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * Reads one app of ARMR rules as the rules loader does, and hands out the active rule sets the
 * loader transfers them into (indexed by rule type).
 */
final class ArmrRuleText {

    private ArmrRuleText() {
    }

    static List<ArmrRule> read(String rules) throws Exception {
        String text = "app(\"search-test\"):\n  requires(version: ARMR/2.2)\n" + rules + "endapp\n";
        ArmrRuleIterator it = new ArmrAppReader(new LineNumberReader(new StringReader(text)), text.length())
                .readApp().getRuleIterator();
        List<ArmrRule> read = new ArrayList<>();
        while (it.hasNext().toBoolean()) {
            read.add(it.next());
        }
        return read;
    }

    static RuleSet[] active() {
        RuleSet[] active = new RuleSet[RuleType.CACHED_VALUES.length];
        for (RuleType type : RuleType.CACHED_VALUES) {
            active[type.ordinal()] = InstalledRuleSets.get(type);
        }
        return active;
    }
}
