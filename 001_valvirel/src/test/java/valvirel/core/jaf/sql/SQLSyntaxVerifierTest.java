package valvirel.core.jaf.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SQLSyntaxVerifierTest
{
    private static final Map<String, String> NO_SETTINGS = Collections.emptyMap();

    /**
     * Verifies pre + taint + post with the taint as the tainted range; null means no failure.
     */
    private static SyntaxVerificationResult verify(DatabaseVendor vendor, Map<String, String> settings,
                                                   String pre, String taint, String post)
    {
        SyntaxVerificationFailure failure = SQLSyntaxVerifier.SyntaxVerifierFactory
            .getSyntaxVerifier(vendor, settings)
            .verifyChars(pre + taint + post, QueryType.STATEMENT, pre.length(), pre.length() + taint.length());
        return failure == null ? SyntaxVerificationResult.VALID : failure.reason;
    }

    @Test
    public void taintedValueInsideLiteralIsValidForEveryVendor()
    {
        for (DatabaseVendor vendor : DatabaseVendor.values()) {
            assertEquals(vendor.toString(), SyntaxVerificationResult.VALID,
                         verify(vendor, NO_SETTINGS, "SELECT * FROM users WHERE name = '", "bob", "' AND id = 1"));
        }
    }

    @Test
    public void taintedValueBreakingOutOfLiteralIsDetectedForEveryVendor()
    {
        for (DatabaseVendor vendor : DatabaseVendor.values()) {
            assertEquals(vendor.toString(), SyntaxVerificationResult.SYNTAX_OVERFLOW,
                         verify(vendor, NO_SETTINGS, "SELECT * FROM users WHERE name = '", "x' OR '1'='1", "'"));
        }
    }

    @Test
    public void taintedCommentHidingTheRestIsUnderflow()
    {
        assertEquals(SyntaxVerificationResult.SYNTAX_UNDERFLOW,
                     verify(DatabaseVendor.MSSQL, NO_SETTINGS, "SELECT * FROM users WHERE name = '", "x'--", "' AND pw = 'y'"));
    }

    @Test
    public void mysqlBackslashEscapesFollowTheSetting()
    {
        String pre = "SELECT * FROM t WHERE n = '";
        String taint = "a\\' OR 1=1 #";
        assertEquals(SyntaxVerificationResult.VALID, verify(DatabaseVendor.MYSQL, NO_SETTINGS, pre, taint, "'"));

        Map<String, String> settings = new HashMap<String, String>();
        settings.put("nobackslashescapes", "on");
        assertEquals(SyntaxVerificationResult.SYNTAX_OVERFLOW, verify(DatabaseVendor.MYSQL, settings, pre, taint, "'"));
    }

    @Test
    public void oracleAlternativeQuotingAndNumberSuffix()
    {
        assertEquals(SyntaxVerificationResult.VALID,
                     verify(DatabaseVendor.ORACLE, NO_SETTINGS, "SELECT q'[it's]' FROM dual WHERE x = ", "1.5f", ""));
    }

    @Test
    public void vendorQuotingDecidesWhetherTaintStaysInsideTheLiteral()
    {
        String breakout = "a' OR 'b";
        String[][] quotes = {{"$$", "$$"}, {"$q$", "$q$"}, {"E'", "'"}, {"[", "]"}, {"`", "`"}};
        DatabaseVendor[] quotingVendor = {DatabaseVendor.POSTGRES, DatabaseVendor.POSTGRES, DatabaseVendor.POSTGRES,
                                          DatabaseVendor.MSSQL, DatabaseVendor.MYSQL};
        DatabaseVendor[] otherVendor = {DatabaseVendor.MSSQL, DatabaseVendor.DB2, DatabaseVendor.DB2,
                                        DatabaseVendor.POSTGRES, DatabaseVendor.POSTGRES};
        for (int i = 0; i < quotes.length; i++) {
            String pre = "SELECT " + quotes[i][0], taint = quotes[i][0].equals("E'") ? "x\\' OR 1=1 --" : breakout;
            assertEquals(quotes[i][0], SyntaxVerificationResult.VALID,
                         verify(quotingVendor[i], NO_SETTINGS, pre, taint, quotes[i][1] + " FROM t"));
            assertEquals(quotes[i][0], SyntaxVerificationResult.SYNTAX_OVERFLOW,
                         verify(otherVendor[i], NO_SETTINGS, pre, taint, quotes[i][1] + " FROM t"));
        }
    }

    @Test
    public void postgresEscapedQuoteAtTheEndLeavesTheLiteralOpen()
    {
        assertEquals(SyntaxVerificationResult.LEXICAL_ERROR,
                     verify(DatabaseVendor.POSTGRES, NO_SETTINGS, "SELECT * FROM t WHERE n = E'", "x\\", "'"));
    }

    @Test
    public void postgresHexLiteralEndingInANewlineIsALexicalError()
    {
        assertEquals(SyntaxVerificationResult.LEXICAL_ERROR,
                     verify(DatabaseVendor.POSTGRES, NO_SETTINGS, "SELECT * FROM t WHERE n = X'", "1F\n", ""));
    }

    @Test
    public void postgresPositionalParametersAndACommentAfterAnOperatorAreValid()
    {
        assertEquals(SyntaxVerificationResult.VALID,
                     verify(DatabaseVendor.POSTGRES, NO_SETTINGS, "SELECT * FROM t WHERE a = $1 AND n = '", "x", "'"));
        assertEquals(SyntaxVerificationResult.VALID,
                     verify(DatabaseVendor.POSTGRES, NO_SETTINGS, "SELECT * FROM t WHERE a = 1 +/* it's */ 2 AND n = '", "x", "'"));
    }

    @Test
    public void commentOpenersDifferByVendor()
    {
        String pre = "SELECT * FROM t WHERE id = 1 ";
        // MySQL: '#' opens a comment, and "--" only when a space follows
        assertEquals(SyntaxVerificationResult.VALID, verify(DatabaseVendor.MYSQL, NO_SETTINGS, pre, "# c", ""));
        assertEquals(SyntaxVerificationResult.SYNTAX_OVERFLOW, verify(DatabaseVendor.POSTGRES, NO_SETTINGS, pre, "# c", ""));
        assertEquals(SyntaxVerificationResult.SYNTAX_OVERFLOW, verify(DatabaseVendor.MYSQL, NO_SETTINGS, pre, "--c", ""));
        assertEquals(SyntaxVerificationResult.VALID, verify(DatabaseVendor.MSSQL, NO_SETTINGS, pre, "--c", ""));
    }

    @Test
    public void mysqlLineCommentRunsOnPastALoneCarriageReturn()
    {
        String pre = "SELECT * FROM t WHERE id = ";
        assertEquals(SyntaxVerificationResult.SYNTAX_UNDERFLOW,
                     verify(DatabaseVendor.MYSQL, NO_SETTINGS, pre, "5 -- \r", " AND owner = 42"));
        assertEquals(SyntaxVerificationResult.VALID,
                     verify(DatabaseVendor.MYSQL, NO_SETTINGS, pre, "5 -- \n", " AND owner = 42"));
    }

    @Test
    public void mysqlExecutableCommentIsCode()
    {
        String pre = "SELECT * FROM t WHERE id = 1 ";
        assertEquals(SyntaxVerificationResult.SYNTAX_OVERFLOW,
                     verify(DatabaseVendor.MYSQL, NO_SETTINGS, pre, "/*!50000 OR 1=1*/", ""));
        assertEquals(SyntaxVerificationResult.SYNTAX_OVERFLOW,
                     verify(DatabaseVendor.MARIADB, NO_SETTINGS, pre, "/*M! OR 1=1*/", ""));
        assertEquals(SyntaxVerificationResult.VALID, verify(DatabaseVendor.MYSQL, NO_SETTINGS, pre, "/* c */", ""));
    }

    @Test
    public void postgresBlockCommentsNest()
    {
        // The comment ends at the second "*/", so the quote after the first one opens no string.
        assertEquals(SyntaxVerificationResult.SYNTAX_OVERFLOW,
                     verify(DatabaseVendor.POSTGRES, NO_SETTINGS, "SELECT * FROM t WHERE id = ",
                            "/* /* */ ' */ ; DROP TABLE t; SELECT '", ""));
        assertEquals(SyntaxVerificationResult.VALID,
                     verify(DatabaseVendor.POSTGRES, NO_SETTINGS, "SELECT 1 /* ", "/* x */", " */ FROM t"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownVendorSettingIsRejected()
    {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("nosuchsetting", "on");
        SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(DatabaseVendor.MSSQL, settings);
    }

    @Test
    public void unresolvedVendorHasNoVerifier()
    {
        assertNull(SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(null, NO_SETTINGS));
    }

    @Test
    public void vendorFromJdbcProductName()
    {
        assertSame(DatabaseVendor.POSTGRES, DatabaseVendor.fromProductName("PostgreSQL"));
        assertSame(DatabaseVendor.DB2, DatabaseVendor.fromProductName("DB2/LINUXX8664"));
        assertSame(DatabaseVendor.MSSQL, DatabaseVendor.fromProductName("Microsoft SQL Server"));
        assertNull(DatabaseVendor.fromProductName("H2"));
        assertNull(DatabaseVendor.fromParameter("any"));
    }
}
