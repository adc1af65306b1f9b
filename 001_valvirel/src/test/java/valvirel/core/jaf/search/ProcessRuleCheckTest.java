package valvirel.core.jaf.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import renlera.api.core.ArmrRule;
import renlera.api.process.ArmrProcess;
import valvirel.core.jaf.ArmrRuleToLegacyRule;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * ARMR process rules transferred into the active FILE_EXEC tree decide the commands the exec hook
 * asks about (FileRuleExecUtils.checkExecRule: a rule found for the path refuses unless it allows;
 * no rule lets the command run). That hook itself reads the Environment, so the step behind it is
 * asked.
 */
public class ProcessRuleCheckTest {

    private static String process(String action, String... paths) {
        StringBuilder list = new StringBuilder();
        for (String path : paths) {
            list.append(list.length() == 0 ? "" : ", ").append('"').append(path).append('"');
        }
        return "  process(\"" + action + paths[0] + "\"):\n    execute(" + list + ")\n    " + action + "()\n  endprocess\n";
    }

    /** What the exec hook decides for the command path. */
    private static boolean runs(String command) {
        return RuleSet.getRule(RuleType.FILE_EXEC, command) == null
                || RuleSet.getRule(RuleType.FILE_EXEC, command).isAllowed();
    }

    @BeforeClass
    public static void transferRules() throws Exception {
        for (ArmrRule rule : ArmrRuleText.read(process("protect", "/bin/sh", "/opt/tools", "/usr/bin/nc", "/srv/hooks/*.sh")
                + process("allow", "/opt/tools/safe", "/usr/bin/nc") + process("detect", "/usr/local/bin/*"))) {
            ArmrRuleToLegacyRule.transfer((ArmrProcess) rule, ArmrRuleText.active());
        }
    }

    @Test
    public void deniedCommandIsRefusedAndOtherRuns() {
        assertFalse(runs("/bin/sh"));
        assertTrue(runs("/bin/ls"));
    }

    @Test
    public void deeperFolderRuleWinsAndSameCommandKeepsTheStricterAction() {
        assertFalse(runs("/opt/tools/rm"));
        assertTrue(runs("/opt/tools/safe/run"));
        // a folder covers what lies below it, not a longer name beside it
        assertTrue(runs("/opt/toolsx/rm"));
        // nc is both protected and allowed: the stricter rule stays
        assertFalse(runs("/usr/bin/nc"));
    }

    @Test
    public void wildcardStaysInOneFolderUnlessItEndsThePath() {
        assertFalse(runs("/srv/hooks/pre.sh"));
        assertTrue(runs("/srv/hooks/old/pre.sh"));
        assertTrue(runs("/srv/hooks/pre.txt"));
        // the '*' may hold a dot of its own
        assertFalse(runs("/srv/hooks/pre.commit.sh"));
        assertTrue(runs("/srv/hooks/a.b/pre.sh"));
        // detect lets the command run, but a rule is found and logs it
        assertTrue(runs("/usr/local/bin/tool"));
        assertNotNull(RuleSet.getRule(RuleType.FILE_EXEC, "/usr/local/bin/tool"));
    }
}
