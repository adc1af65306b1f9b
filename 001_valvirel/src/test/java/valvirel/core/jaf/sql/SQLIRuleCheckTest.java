package valvirel.core.jaf.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.LineNumberReader;
import java.io.StringReader;

import org.junit.BeforeClass;
import org.junit.Test;

import renlera.api.core.ArmrRuleIterator;
import renlera.api.sql.ArmrSql;
import renlera.impl.interpreter.ArmrAppReader;
import valvirel.core.jaf.ArmrRuleToLegacyRule;
import valvirel.core.jaf.InstalledRuleSets;
import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;

/**
 * ARMR sql rules joined into the SQLI_DATABASE rule set give the backend its rule per detection
 * mode and, through the rule's vendor and options, the verifier that judges the tainted range of
 * a query. The query's taint is given as a range: tainting a String reaches the tainting backend,
 * which lies behind the trial check (so does SQLIBackend.verify).
 */
public class SQLIRuleCheckTest {

    private static final SQLIBackend BACKEND = SQLIBackend.getBackend();

    /** With ansi-quotes a double quote ends an identifier and a backslash does not escape it. */
    private static final String PRE = "SELECT * FROM t WHERE n = \"", TAINT = "a\\\" OR 1=1 #";

    /** Reads one app of sql rules and adds them, as the rules loader does, to the given sets. */
    private static RuleSet[] transfer(RuleSet[] sets, String... rules) throws Exception {
        StringBuilder text = new StringBuilder("app(\"sql-test\"):\n  requires(version: ARMR/2.2)\n");
        for (int i = 0; i < rules.length; i++) {
            text.append("  sql(\"s").append(i).append("\"):\n    ").append(rules[i].replace("; ", "\n    ")).append("\n  endsql\n");
        }
        text.append("endapp\n");
        ArmrRuleIterator it = new ArmrAppReader(new LineNumberReader(new StringReader(text.toString())), text.length())
                .readApp().getRuleIterator();
        while (it.hasNext().toBoolean()) {
            ArmrRuleToLegacyRule.transfer((ArmrSql) it.next(), sets);
        }
        return sets;
    }

    private static SyntaxVerificationResult verify(SQLSyntaxVerifier<?> verifier) {
        SyntaxVerificationFailure failure = verifier.verifyChars(PRE + TAINT + "\"", QueryType.STATEMENT,
                PRE.length(), PRE.length() + TAINT.length());
        return failure == null ? SyntaxVerificationResult.VALID : failure.reason;
    }

    @BeforeClass
    public static void installRules() throws Exception {
        InstalledRuleSets.get(RuleType.SQLI_DATABASE);
        assertNull(BACKEND.getSQLIRule("EXPLOITS"));
        RuleSet[] active = new RuleSet[RuleType.CACHED_VALUES.length];
        for (RuleType type : RuleType.CACHED_VALUES) {
            active[type.ordinal()] = RuleSet.getJvcRuleSet(type);
        }
        transfer(active, "vendor(mysql, options: [ansi-quotes]); input(http); "
                + "injection(successful-attempt, failed-attempt, permit: query-provided); protect()");
    }

    @Test
    public void ruleGivesBothModesTheVendorVerifierWithItsOptions() {
        SQLIRule exploits = BACKEND.getSQLIRule("EXPLOITS");
        assertEquals(SyntaxVerificationResult.SYNTAX_OVERFLOW, verify(BACKEND.getSQLSyntaxVerifier(exploits, new Object())));
        assertEquals(SyntaxVerificationResult.SYNTAX_OVERFLOW, verify(BACKEND.getSQLIRule("ATTEMPTS").getSQLSyntaxVerifier()));
        assertTrue(exploits.isQueryProvidedEnabled());
        // protect with failed-attempt detection disconnects
        assertTrue(BACKEND.isAttemptDetectionOn() && BACKEND.isDisconnectActionConfigured());
    }

    @Test
    public void autodetectingRuleTakesTheVerifierOfTheConnectionsVendor() throws Exception {
        RuleSet[] sets = transfer(RuleSet.newRuleSetArray(), "vendor(any); input(http); injection(successful-attempt); detect()");
        SQLIRule any = (SQLIRule) ((SQLIRuleSet) sets[RuleType.SQLI_DATABASE.ordinal()]).getRule(SQLIDetectionMode.EXPLOITS);
        Object connection = new Object();
        assertNull(BACKEND.getSQLSyntaxVerifier(any, connection));
        BACKEND.cacheDatabaseProductName(connection, DatabaseVendor.MYSQL);
        // the vendor's plain verifier: without ansi-quotes the backslash escapes the quote
        assertEquals(SyntaxVerificationResult.VALID, verify(BACKEND.getSQLSyntaxVerifier(any, connection)));
    }

    @Test
    public void rulesTheSetCannotHoldAreRejected() throws Exception {
        String[][] rejected = {
            {"vendor(mysql); input(http); injection(successful-attempt); protect()",
             "vendor(oracle); input(http); injection(successful-attempt); protect()"},
            {"vendor(any); input(http); injection(successful-attempt); detect()",
             "vendor(any); input(http); injection(failed-attempt); detect()"},
            {"vendor(mysql, options: [no-such-option]); input(http); injection(successful-attempt); protect()"}};
        for (String[] rules : rejected) {
            try {
                transfer(RuleSet.newRuleSetArray(), rules);
                fail(rules[rules.length - 1]);
            } catch (InvalidRuleException expected) {
            }
        }
    }
}
