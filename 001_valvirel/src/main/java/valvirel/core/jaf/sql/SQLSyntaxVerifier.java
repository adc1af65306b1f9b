/*
 * Base of the vendor-specific verifiers that lex a SQL string and decide whether a tainted range
 * supplies SQL syntax rather than plain data. verifyStatement walks the tainted ranges, and for
 * each one verifyChars lexes the whole string through the subclass hooks. Tokens the vendor lexer
 * cannot identify fall back to JDBC placeholder tokens. Each token is placed relative to the
 * range. A token that counts as tainted syntax goes through an underflow check for comments that
 * cross the range edge and an overflow check for back-to-back tainted syntax. The nested factory
 * checks per-vendor settings and builds the verifier.
 */
package valvirel.core.jaf.sql;

import sylara.misc.LogCategory;
import sylara.misc.VMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvirel.core.jaf.TaintSources;
import valvirel.core.tainting.TaintBackend;
import valvirel.core.tainting.TaintDataIterator;
import valvirel.core.tainting.TaintDebugger;

public abstract class SQLSyntaxVerifier<T extends Token>
{
    protected static interface CharChecker
    {
        public boolean matches(char c);
    }

    protected static final CharChecker HEX_CHECKER = new CharChecker()
    {
        @Override
        public boolean matches(char c)
        {
            // Character.digit also accepts non-ASCII digit forms, unlike LETTER_CHECKER, which
            // accepts ASCII letters only.
            return Character.digit(c, 16) >= 0;
        }
    };

    protected static final CharChecker BINARY_CHECKER = new CharChecker(){
        @Override
        public boolean matches(char c)
        {
            return Character.digit(c, 2) >= 0;
        }
    };

    protected static final CharChecker WHITESPACE_CHECKER = new CharChecker()
    {
        @Override
        public boolean matches(char c)
        {
            return Character.isWhitespace(c);
        }
    };

    protected static final CharChecker DIGIT_CHECKER = new CharChecker()
    {
        @Override
        public boolean matches(char c)
        {
            return Character.digit(c, 10) >= 0;
        }
    };

    protected static final CharChecker LETTER_CHECKER = new CharChecker()
    {
        @Override
        public boolean matches(char c)
        {
            return ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'));
        }
    };

    protected static final CharChecker LETTER_OR_DIGIT_CHECKER = new CharChecker()
    {
        @Override
        public boolean matches(char c)
        {
            return LETTER_CHECKER.matches(c) || DIGIT_CHECKER.matches(c);
        }
    };

    private static final PrefixTree DELIMITERS_FOR_PREPARED_STATEMENTS;
    static {
        List<String> delimiters = new ArrayList<String>();
        // Every delimiter here is one character long, so the prefix lookups below treat a
        // longest-prefix length of 1 as a match.
        delimiters.add("?");
        DELIMITERS_FOR_PREPARED_STATEMENTS = new PrefixTree(delimiters);
    }

    private static final PrefixTree DELIMITERS_FOR_CALLABLE_STATEMENTS;
    static {
        List<String> delimiters = new ArrayList<String>();
        delimiters.add("?");
        delimiters.add("{");
        delimiters.add("}");
        DELIMITERS_FOR_CALLABLE_STATEMENTS = new PrefixTree(delimiters);
    }

    /**
     * Read once when the class initialises, so changing the debugger flag later has no effect
     * here.
     */
    static final boolean TRACE_TAINTED_LEXING = TaintDebugger.TRACE_TAINTING;

    protected SQLSyntaxVerifier() {}

    public abstract DatabaseVendor getDatabaseVendor();

    protected final SyntaxVerificationFailure abort(SyntaxVerificationResult failReason, int failIndex,
                                                     String message)
    {
        // VALID is not a failure reason and is refused with IllegalArgumentException.
        if (failReason != SyntaxVerificationResult.VALID) {
            return new SyntaxVerificationFailure(failReason, failIndex, message);
        }

        throw new IllegalArgumentException("Illegal abort reason");
    }

    /**
     * Writes a debug trace: a line with the result name and the quoted SQL, then a character-info
     * line aligned under it with an X at the failure index, then the character statistics and the
     * per-source lines.
     */
    private final void logVerifyResult(String sql, SyntaxVerificationResult result,
                                              SyntaxVerificationFailure failure)
    {
        try {
            String name = result.toString();

            VMLog.debug(LogCategory.TAINT_SQL, name + " \"" + sql + '"');

            // The name is followed by a space and an opening quote, so 2 extra characters push the
            // SQL text right.
            int prefixLength = name.length() + 2; // + quotes
            StringBuilder builder = new StringBuilder(prefixLength + sql.length() + 1);

            TaintDebugger.appendCharInfo(sql, prefixLength, builder);

            if (failure != null) {
                int i = failure.index;

                // The X position is the failure index minus one for each NUL character before it,
                // plus the prefix; a failure at 5 with one earlier NUL and an 8-letter result name
                // gives 5 - 1 + 10 = 14.
                for (int j = 0; j < failure.index; ++j) {
                    if (sql.charAt(j) == 0) {
                        --i;
                    }
                }

                i += prefixLength;

                // A failure at or past the end of the built line is marked by appending the X
                // instead.
                if (i < builder.length()) {
                    builder.setCharAt(i, 'X');
                } else {
                    builder.append('X');
                }

                if (failure.description != null) {
                    builder.append(" (");
                    builder.append(failure.description);
                    builder.append(')');
                }
            }

            if (builder.length() > 0) {
                VMLog.debug(LogCategory.TAINT_SQL, builder.toString());
                builder.setLength(0);
            }

            TaintDebugger.appendGenericCharStats(sql, prefixLength, builder);

            if (builder.length() > 0) {
                VMLog.debug(LogCategory.TAINT_SQL, builder.toString());
                builder.setLength(0);
            }

            int next = 0;

            // appendCharSources returns the position to continue from, and a negative value once
            // there is nothing left to print.
            do {
                builder.setLength(0);
                next = TaintDebugger.appendCharSources(next, sql, prefixLength, builder);

                if (builder.length() > 0) {
                    VMLog.debug(LogCategory.TAINT_SQL, builder.toString());
                }
            }
            while (next >= 0);

            builder.setLength(0);
        }
        catch (Throwable ignoreTaintDebuggerDefects) {}
    }

    /**
     * Returns info for the first tainted range that verifies as unsafe, or null when no range is
     * unsafe or the SQL has no tainted ranges.
     */
    public final TaintedParamInfo verifyStatement(String sql, QueryType queryType,
                                                    TaintSources taintSources)
    {
        TaintDataIterator iter = TaintDataIterator.iterator(sql, taintSources);

        while (iter.hasNext()) {
            iter.next();

            TaintedParamInfo param = verifyParam(sql, queryType, iter.getStartIndex(),
                                                 iter.getEndIndex());

            if (param != null) {
                return param;
            }
        }

        return null;
    }

    private TaintedParamInfo verifyParam(String sql, QueryType queryType, int paramStart,
                                         int paramEnd)
    {
        SyntaxVerificationFailure syntaxFail = verifyChars(sql, queryType, paramStart, paramEnd);
        SyntaxVerificationResult verifyResult = (syntaxFail == null) ? SyntaxVerificationResult.VALID
                                                                     : syntaxFail.reason;

        if (TRACE_TAINTED_LEXING) {
            logVerifyResult(sql, verifyResult, syntaxFail);
        }

        // Only the tainted substring is reported, together with all taint data of the whole SQL
        // string.
        return (verifyResult.isSafe()) ? null : new TaintedParamInfo(sql.substring(paramStart,
                                                                                   paramEnd),
                                                                     TaintBackend.getTaintData(sql));
    }

    /**
     * Subclasses can override this to change what skipWhitespace treats as whitespace.
     */
    protected CharChecker getWhiteSpaceChecker()
    {
        return WHITESPACE_CHECKER;
    }

    protected final int skipWhitespace(String str, int index, int lastCharIndex)
    {
        return skip(str, index, lastCharIndex, getWhiteSpaceChecker());
    }

    protected final int skipDigits(String str, int index, int lastCharIndex)
    {
        return skip(str, index, lastCharIndex, DIGIT_CHECKER);
    }

    private final int skip(String str, int index, int lastCharIndex, CharChecker checker)
    {
        // lastCharIndex is an exclusive end; the scan returns index unchanged when the first
        // character does not match.
        while (index < lastCharIndex && checker.matches(str.charAt(index))) {
            ++index;
        }

        return index;
    }

    /**
     * Contract used by verifyChars: return the index just past the token, or that index negated to
     * report a lexical error at it.
     */
    protected abstract int verifyNextToken(T token, String str, int index);

    protected abstract boolean isComment(T token, String str, int index);

    protected abstract T getUnknownToken();

    protected abstract T getLengthOneDelimiterToken();

    /**
     * Lexes the whole string from index 0, not only the tainted range, and returns null when no
     * token breaks the rules for this range.
     */
    public final SyntaxVerificationFailure verifyChars(String str, QueryType queryType,
                                                  int taintedRangeStart, int taintedRangeEnd)
    {
        int lastCharIndex = str.length();
        SyntaxVerificationFailure syntaxFail = null;
        T prevOutTaintRangeToken = null;
        int i = 0;
        int verifierResult, tokenEnd;

        while (i < lastCharIndex) {
            i = skipWhitespace(str, i, lastCharIndex);

            if (i == lastCharIndex) {
                break;
            }

            T token = identifyNextToken(str, i);

            // A token the vendor lexer does not know may still be a JDBC placeholder; if it is
            // not, lexing stops at once with LEXICAL_ERROR at i.
            if (token.isUnknownToken()) {
                token = identifyNextJdbcToken(str, queryType, i);

                if (token.isUnknownToken()) {
                    return abort(SyntaxVerificationResult.LEXICAL_ERROR, i, token, str, i,
                                 taintedRangeEnd);
                }
            }

            verifierResult = verifyNextToken(token, str, i);

            if (verifierResult < 0) {
                // The negated result is the error position, so a return of -12 reports a lexical
                // error at index 12.
                tokenEnd = verifierResult * -1;

                syntaxFail = abort(SyntaxVerificationResult.LEXICAL_ERROR, tokenEnd, token, str, i,
                                   tokenEnd);
                break;
            }

            tokenEnd = verifierResult;

            // Tainted text "1 OR 1=1" lexes into tokens that all lie inside the range, so "1"
            // becomes tainted syntax and "OR" then fails the overflow check.
            if (isNextTokenTaintedSyntax(token, i, tokenEnd, taintedRangeStart, taintedRangeEnd)) {
                syntaxFail = checkForSyntaxUnderflow(token, str, i, tokenEnd, taintedRangeStart,
                                                     taintedRangeEnd);

                if (syntaxFail != null) {
                    return syntaxFail;
                }

                syntaxFail = checkForSyntaxOverflow(prevOutTaintRangeToken, token, str, i,
                                                    tokenEnd);

                if (syntaxFail != null) {
                    return syntaxFail;
                }

                // Remembered so that the next tainted-syntax token counts as overflow.
                prevOutTaintRangeToken = token;
            }
            else if (prevOutTaintRangeToken != null && !token.isComment()) {
                prevOutTaintRangeToken = null;
            }

            // verifyNextToken returns the index just past the token, where the next token starts
            i = tokenEnd;
        }

        return syntaxFail;
    }

    private T identifyNextJdbcToken(String sql, QueryType queryType, int index)
    {
        switch (queryType) {
            case PREPARED_STATEMENT:
                return this.identifyPreparedStatementToken(sql, index);

            case CALLABLE_STATEMENT:
                return this.identifyCallableStatementToken(sql, index);

            default:
                return getUnknownToken();
        }
    }

    private T identifyPreparedStatementToken(String sql, int index)
    {
        // Only "?" counts as a placeholder for prepared statements; anything else stays unknown.
        int length = DELIMITERS_FOR_PREPARED_STATEMENTS.getLongestPrefixLength(sql, index);

        if (length == 1) {
            return getLengthOneDelimiterToken();
        }

        return getUnknownToken();
    }

    private T identifyCallableStatementToken(String sql, int index)
    {
        // Callable statements also accept the braces of escape syntax besides "?".
        int length = DELIMITERS_FOR_CALLABLE_STATEMENTS.getLongestPrefixLength(sql, index);

        if (length == 1) {
            return getLengthOneDelimiterToken();
        }

        return getUnknownToken();
    }

    protected abstract T identifyNextToken(String str, int index);

    private final SyntaxVerificationFailure checkForSyntaxOverflow(Token prevOutTaintRangeToken,
            Token token, String str, int tokenStart, int tokenEnd)
    {
        // If the previous token was tainted syntax and another tainted syntax token follows it
        if (prevOutTaintRangeToken != null) {
            return abort(SyntaxVerificationResult.SYNTAX_OVERFLOW, tokenStart, token, str, tokenStart,
                         tokenEnd);
        }

        return null;
    }

    /**
     * Only comments can underflow. A tainted-syntax comment passes only if it starts inside the
     * tainted range and, after the range, either only whitespace remains or the subclass's
     * isComment accepts the range end.
     */
    private SyntaxVerificationFailure checkForSyntaxUnderflow(T token, String str,
                                                                   int tokenStart, int tokenEnd,
                                                                   int taintedRangeStart,
                                                                   int taintedRangeEnd)
    {
        if (token.isComment()) {
            // If a comment starts before the tainted range
            if (tokenStart < taintedRangeStart) {
                // The failure is reported at the comment's last character.
                return abort(SyntaxVerificationResult.SYNTAX_UNDERFLOW, tokenEnd - 1, token,
                             str, tokenStart, tokenEnd);
            }

            int lastIndex = str.length();

            // If a comment ends after the tainted range
            int nextIndex = skipWhitespace(str, taintedRangeEnd, lastIndex);

            if (nextIndex < lastIndex) {
                if (!isComment(token, str, taintedRangeEnd)) {
                    return abort(SyntaxVerificationResult.SYNTAX_UNDERFLOW, nextIndex,
                                 token, str, tokenStart, tokenEnd);
                }
            }
        }

        return null;
    }

    /**
     * Order matters: outside and enclosing tokens are cleared first, a fully inside token is
     * syntax unless it is a comment, and a token that straddles either range edge is always
     * syntax.
     */
    private final boolean isNextTokenTaintedSyntax(Token token, int tokenStart, int tokenEnd,
                                                   int taintedRangeStart, int taintedRangeEnd)
    {
        if (isTokenOutsideTaintedRange(token, tokenStart, tokenEnd, taintedRangeStart, taintedRangeEnd)) {
            return false;
        } else if (isTokenAroundTaintedRange(token, tokenStart, tokenEnd, taintedRangeStart, taintedRangeEnd)) {
            return false;
        } else if (isTokenInsideTaintedRange(token, tokenStart, tokenEnd, taintedRangeStart, taintedRangeEnd)) {
            return !token.isComment();
        } else {
            return true;
        }
    }

    private final boolean isTokenOutsideTaintedRange(Token token, int tokenStart, int tokenEnd,
                                                     int taintedRangeStart, int taintedRangeEnd)
    {
        // A token that only touches the range edge counts as outside unless it is an unquoted type
        // such as an identifier or number, which then falls through and is treated as tainted
        // syntax.
        if (tokenEnd < taintedRangeStart || tokenStart > taintedRangeEnd) {
            return true;
        } else if (tokenEnd == taintedRangeStart || tokenStart == taintedRangeEnd) {
            return !token.isUnquotedTokenType();
        } else {
            return false;
        }
    }

    private final boolean isTokenAroundTaintedRange(Token token, int tokenStart, int tokenEnd,
                                                     int taintedRangeStart, int taintedRangeEnd)
    {
        // A string literal 'abc' at [9,16) around a tainted abc at [10,15) is data, not syntax.
        if (tokenStart < taintedRangeStart && tokenEnd > taintedRangeEnd) {
            if (!token.isComment()) {
                return true;
            } else if (tokenStart < (taintedRangeStart - 1) && tokenEnd > (taintedRangeEnd + 1)) {
                return true;
            }
        }

        return false;
    }

    private final boolean isTokenInsideTaintedRange(Token token, int tokenStart, int tokenEnd,
                                                     int taintedRangeStart, int taintedRangeEnd)
    {
        if (tokenStart >= taintedRangeStart && tokenEnd <= taintedRangeEnd) {
            return true;
        }

        return false;
    }

    private final SyntaxVerificationFailure abort(SyntaxVerificationResult failReason, int failIndex,
                                                   Token token, String str, int tokenStart,
                                                   int tokenEnd)
    {
        // The message is built only when tracing is on; otherwise failures carry a null
        // description.
        String message = null;

        if (TRACE_TAINTED_LEXING) {
            if (token != null) {
                String name = token.toString();

                // When the token bounds do not fit the string, the message falls back to the token
                // name alone.
                if (str != null && tokenStart >= 0 && tokenEnd >= tokenStart
                    && tokenEnd <= str.length()) {
                    StringBuilder builder = new StringBuilder((tokenEnd - tokenStart) + name.length() + 3);

                    builder.append(name);
                    builder.append(" \"");
                    builder.append(str, tokenStart, tokenEnd);
                    builder.append('"');
                    message = builder.toString();
                }
                else {
                    message = name;
                }
            }
            else {
                message = str.substring(tokenStart, tokenEnd);
            }
        }

        return abort(failReason, failIndex, message);
    }

    protected abstract NumericStateVerifier getNumericVerifier();

    abstract static class SyntaxVerifierFactory
    {
        static final String PARAMETER_VALUE_ON = "on";

        private static final void verifySettings(DatabaseVendor vendor,
                                                 Map<String, String> settings)
        {
            // Only MySQL/MariaDB, MSSQL and Sybase validate settings; every other vendor's
            // settings go unchecked here.
            switch (vendor) {
                case MYSQL:
                case MARIADB:
                    MySQLSyntaxVerifier.Factory.verifySettings(settings);
                    break;

                case MSSQL:
                    TransactSQLSyntaxVerifier.Factory.verifySettings(settings);
                    break;

                case SYBASE:
                    SybaseSyntaxVerifier.Factory.verifySettings(settings);
                    break;

                default:
                    break;
            }
        }

        static final SQLSyntaxVerifier getSyntaxVerifier(DatabaseVendor vendor,
                                                         Map<String, String> settings)
        {
            if (vendor == null) {
                return null;
            }

            // Settings are checked before any verifier is created, so a bad setting throws
            // IllegalArgumentException first.
            verifySettings(vendor, settings);

            switch (vendor) {
                case MYSQL:
                case MARIADB:
                    return MySQLSyntaxVerifier.Factory.create(settings);

                case MSSQL:
                   return TransactSQLSyntaxVerifier.Factory.create(settings);
                case SYBASE:
                    return SybaseSyntaxVerifier.Factory.create(settings);
                // Oracle, DB2 and Postgres verifiers are built without the settings map.
                case ORACLE:
                    return new OracleSQLSyntaxVerifier();
                case DB2:
                    return new DB2SyntaxVerifier();
                case POSTGRES:
                    return new PostgresSyntaxVerifier();
                default:
                    throw new IllegalArgumentException(
                        "There is no SyntaxVerifier for this DatabaseVendor: " + vendor);
            }
        }

        static void verifySettings(Map<String, String> settings, Set<String> validSettings)
        {
            // The detection-mode and permit keys share this map with the vendor settings and are
            // skipped case-insensitively; every other name must be in validSettings, as that set's
            // contains decides.
            for (String name : settings.keySet()) {
                if (name.equalsIgnoreCase(SQLIRuleOptions.DETECTION_MODE.getName()) ||
                        name.equalsIgnoreCase(SQLIRuleOptions.PERMIT_OPTION.getName())) {
                    continue;
                }

                if (!validSettings.contains(name)) {
                    throw new IllegalArgumentException(
                        "An invalid setting for a SQLi rule was provided.");
                }
            }
        }

        protected static boolean isSettingOn(Map<String, String> settings, String key)
        {
            // Only the exact value "on" turns a setting on; a missing key or "ON" gives false.
            return (PARAMETER_VALUE_ON.equals(settings.get(key)));
        }
    }
}
