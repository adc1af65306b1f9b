package valvirel.core.jaf.path;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import valvirel.core.jaf.Action;
import valvirel.core.jaf.InstalledRuleSets;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintData.Source;

/**
 * The path traversal check as the file hooks run it: the installed absolute and relative rules
 * each judge the path with their own taint sources, and a found attack is refused under a denying
 * rule. The path's taint is given here: reading it from a String reaches the tainting backend,
 * which lies behind the trial check.
 */
public class PathTraversalCheckTest {

    private static final PathTraversalBackend BACKEND = new PathTraversalBackend();
    private static final PathTraversalLexer UNIX = new PathTraversalLexer(PathTraversalBackend.FORWARD_SLASH_FILE_SEPARATOR);

    @BeforeClass
    public static void installPathRules() throws InvalidRuleException {
        RuleSet rules = InstalledRuleSets.get(RuleType.PATH_TRAVERSAL);
        rules.addRule(new PathTraversalRule("absolute;source=httprequest", Action.DENY, null));
        rules.addRule(new PathTraversalRule("relative;source=database", Action.DENY, null));
    }

    /** Whether the hooked call may go on, with the path tainted by source from start on. */
    private static boolean allowed(String path, int start, Source source) {
        TaintData[] taints = new TaintData[path.length()];
        Arrays.fill(taints, start, path.length(), new TaintData(source, "param") {
            @Override
            protected String untaintDescription(String description) {
                return description;
            }
        });
        return BACKEND.verify(path, taints, UNIX);
    }

    @Test
    public void eachRuleRefusesTheTraversalOfItsOwnSources() {
        assertFalse(allowed("/etc/passwd", 0, Source.HTTP_SERVLET));
        assertFalse(allowed("reports/../../etc/passwd", 8, Source.DATABASE));
        // the relative rule leaves the request out, the absolute one the database
        assertTrue(allowed("reports/../../etc/passwd", 8, Source.HTTP_SERVLET));
        assertTrue(allowed("/etc/passwd", 0, Source.DATABASE));
        // the user's plain file name under the application's own absolute directory
        assertTrue(allowed("/var/app/reports/march.pdf", 17, Source.HTTP_SERVLET));
    }
}
