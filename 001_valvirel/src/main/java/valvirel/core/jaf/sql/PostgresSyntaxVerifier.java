/*
 * Splits a PostgreSQL query into tokens for its SQLSyntaxVerifier superclass. identifyNextToken
 * classifies the text at a position from its first few characters, and verifyNextToken then scans
 * to the end of that token. Each verify method returns the index just past its token, or the
 * negated index where scanning failed; callers use the sign to tell a broken token from a good
 * one. The order of checks in identifyNextToken matters because several token kinds share leading
 * characters. Numeric scanning hands state changes to a NumericStateVerifier that accepts no type
 * suffix.
 */
package valvirel.core.jaf.sql;

public class PostgresSyntaxVerifier extends SQLSyntaxVerifier<PostgresSQLToken> {
    /**
     * Any character here can start a delimiter token once comments, numbers, strings and
     * identifiers have been ruled out.
     */
    private static final char[] DELIMITER_CHARS = {
            '~', '!', '@', '#', '%',
            '^', '&', '|', '`', '?',
            '+', '-',                   //to find the last + and - part of an operator
            '*', '/',
            '<', '>', '=',
            '(', ')', '[', ']', '{', '}', ',', ':', ';'
    };
    /**
     * If any of these appears in a run, the run may end in '+' or '-' and still be one operator:
     * "@-" is compound, while "<-" splits into "<" and "-".
     */
    private static final char[] ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS = {
            '~', '!', '@', '#', '%',
            '^', '&', '|', '`', '?'
    };

    @Override
    protected boolean isComment(PostgresSQLToken token, String query, int position) {
        if (token == PostgresSQLToken.SINGLE_LINE_COMMENT) {
            return isSingleLineComment(query, position);
        } else if (token == PostgresSQLToken.MULTI_LINE_COMMENT) {
            return isMultiLineComment(query, position);
        }

        return false;
    }

    @Override
    protected PostgresSQLToken getUnknownToken() {
        return PostgresSQLToken.UNKNOWN_TOKEN;
    }

    @Override
    protected PostgresSQLToken identifyNextToken(final String query, final int position) {
        if (isSingleLineComment(query, position)) {
            return PostgresSQLToken.SINGLE_LINE_COMMENT;
        } else if (isMultiLineComment(query, position)) {
            return PostgresSQLToken.MULTI_LINE_COMMENT;
        } else if (isNumericLiteral(query, position)) {
            return PostgresSQLToken.NUMERIC_LITERAL;
        } else if (isDollarQuotedStringLiteral(query, position)) {
            return PostgresSQLToken.DOLLAR_QUOTED_STRING_LITERAL;
        } else if (isSingleQuotedStringLiteral(query, position)) {
            return PostgresSQLToken.SINGLE_QUOTED_STRING_LITERAL;
        } else if (isEscapedStringLiteral(query, position)) {
            return PostgresSQLToken.ESCAPED_STRING_LITERAL;
        } else if (isUnicodeLiteral(query, position)) {
            return PostgresSQLToken.UNICODE_LITERAL;
        } else if (isHexadecimalLiteral(query, position)) {
            return PostgresSQLToken.HEX_LITERAL;
        } else if (isBitStringLiteral(query, position)) {
            return PostgresSQLToken.BITSTRING_LITERAL;
        } else if (isQuotedIdentifier(query, position)) {
            return PostgresSQLToken.QUOTED_IDENTIFIER;
        } else if (isIdentifier(query, position)) {
            return PostgresSQLToken.IDENTIFIER;  //unquoted identifier
        } else if (containsDelimiterFromRange(query, position, DELIMITER_CHARS)) {
            // Falls back to one character when the run is too short, e.g. "<-5" yields "<" alone,
            // and "-5" is then read as a number.
            if (isCompoundDelimiter(query, position)) {
                return PostgresSQLToken.COMPOUND_DELIMITER;
            } else {
                return PostgresSQLToken.LENGTH_ONE_DELIMITER;
            }
        }
        // Reached for any character that none of the tests accept.
        return PostgresSQLToken.UNKNOWN_TOKEN;
    }

    /**
     * Looks at most three characters ahead. Three delimiter characters in a row always count as
     * compound. Two count unless the second is '+' or '-' and neither is an allowed character. One
     * never does. Examples: "<=" is true, "<-" false, "@-" true, "<" followed by a space false.
     */
    private static boolean isCompoundDelimiter(final String query, final int position) {
        int i;
        boolean isAllowedDelimiterCharPresent = false;

        for (i = 0; i < 3 && position + i < query.length(); i++) {
            if (containsDelimiterFromRange(query, position + i, ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS)) {
                isAllowedDelimiterCharPresent = true;
            } else if (!containsDelimiterFromRange(query, position + i, DELIMITER_CHARS)) {
                break;
            }
        }
        char lastChar = query.charAt(Math.min(position + i - 1, query.length()));
        return i > 2 || i == 2 && (isAllowedDelimiterCharPresent || lastChar != '+' && lastChar != '-');
    }

    private static boolean containsDelimiterFromRange(final String query, final int position, char[] delimiters) {
        char current = query.charAt(position);
        for (char delimiter : delimiters) {
            if (current == delimiter) {
                return true;
            }
        }
        return false;
    }

    /**
     * Consumes the run of delimiter characters up to any "--" or "/*". If the run stops before the
     * end and ends in a sign with no allowed character, that sign is left for the next token,
     * unless it is the only character. Example: in
     * "<=-5" this returns the index of '-', so "-5" is read as a number. A run reaching the end of
     * the query is consumed whole.
     */
    private static int verifyCompoundDelimiter(final String query, int position) {
        final int start = position;
        boolean isAllowedDelimiterCharPresent = false;
        boolean endsWithSign = false;
        // Has no length cap, unlike the three-character look-ahead in isCompoundDelimiter.
        while (position < query.length()) {
            if (containsDelimiterFromRange(query, position, ALLOWED_DELIMITER_CHARS_WITH_ENDING_PLUS_MINUS)) {
                isAllowedDelimiterCharPresent = true;
            } else if (!containsDelimiterFromRange(query, position, DELIMITER_CHARS)
                    || isSingleLineComment(query, position) || isMultiLineComment(query, position)) {
                // position is past start here, because the first character was already accepted as
                // a delimiter and identifyNextToken ruled out a comment opener at start.
                endsWithSign = query.charAt(position - 1) == '+' || query.charAt(position - 1) == '-';
                break;
            }
            position++;
        }
        return isAllowedDelimiterCharPresent || !endsWithSign || position - 1 == start ? position : position - 1;
    }

    @Override
    protected int verifyNextToken(PostgresSQLToken token, String query, int position) {
        switch (token) {
            case LENGTH_ONE_DELIMITER:
                return position + 1;
            case COMPOUND_DELIMITER:
                return verifyCompoundDelimiter(query, position);
            case SINGLE_LINE_COMMENT:
                return verifySingleLineComment(query, position);
            case MULTI_LINE_COMMENT:
                return verifyMultiLineComment(query, position);
            case DOLLAR_QUOTED_STRING_LITERAL:
                return verifyDollarQuotedStringLiteral(query, position);
            case SINGLE_QUOTED_STRING_LITERAL:
                return verifySingleQuotedStringLiteral(query, position);
            case ESCAPED_STRING_LITERAL:
                return verifyEscapedStringLiteral(query, position);
            case UNICODE_LITERAL:
                return verifyUnicodeLiteral(query, position);
            case HEX_LITERAL:
                return verifyHexadecimalLiteral(query, position);
            case BITSTRING_LITERAL:
                return verifyBitStringLiteral(query, position);
            case NUMERIC_LITERAL:
                return verifyNumericLiteral(query, position);
            case IDENTIFIER:
                return verifyIdentifier(query, position);
            case QUOTED_IDENTIFIER:
                return verifyQuotedIdentifier(query, position);
        }
        return position * -1;
    }

    private static boolean isSingleLineComment(final String query, final int position) {
        return query.regionMatches(position, "--", 0, 2);
    }

    private static boolean isMultiLineComment(final String query, final int position) {
        return query.regionMatches(position, "/*", 0, 2);
    }

    /**
     * Starts after the "--". Returns the index just past the first line break, with "\r\n" counted
     * as one break, or the query length when the comment runs to the end.
     */
    private static int verifySingleLineComment(final String query, final int position) {
        final int length = query.length();
        for (int i = position + 2; i < length; i++) {
            int next = skipLineTerminatingSequence(query, i);
            if (next != i) {
                return next;
            }
        }
        return length;
    }

    /**
     * Returns position unchanged when no line break starts there, and callers use that as the "no
     * break" test. A lone '\r' or '\n' advances by one, and "\r\n" by two.
     */
    private static int skipLineTerminatingSequence(final String query, int position) {
        char c = query.charAt(position);
        if (c == '\n') {
            return ++position;
        }

        if (c == '\r') {
            position++;
            if (position < query.length() && query.charAt(position) == '\n') {
                position++;
            }
            return position;
        }
        return position;
    }

    /**
     * PostgreSQL nests block comments: each inner "/*" needs its own closing mark.
     */
    private static int verifyMultiLineComment(final String query, final int position) {
        return SQLLexing.blockComment(query, position, true);
    }

    /**
     * Accepts an optional sign, then an optional '.', and then requires a digit. "-.5" and "+3"
     * qualify, while "-x" and a trailing "." do not. Running off the end after the sign or dot
     * answers false instead of reading past the query.
     */
    private static boolean isNumericLiteral(final String query, int position) {
        char c = query.charAt(position);
        int length = query.length();
        if (c == '-' || c == '+') {
            if (++position >= length) {
                return false;
            }
            c = query.charAt(position);
        }
        if (c == '.') {
            if (++position >= length) {
                return false;
            }
            c = query.charAt(position);
        }
        return Character.isDigit(c);
    }

    /**
     * Relies on isNumericLiteral having seen a digit after any sign and dot, so the
     * pre-incremented reads stay inside the query.
     */
    private int verifyNumericLiteral(final String query, int position) {
        char ch;
        int stopPosition;
        ch = query.charAt(position);
        if (ch == '+' || ch == '-') {
            ch = query.charAt(++position);
        }
        NumericStateVerifier.NumericState state = NumericStateVerifier.NumericState.FIRST_DIGIT;
        if (ch == '.') {
            state = NumericStateVerifier.NumericState.DECIMAL;
            ch = query.charAt(++position);
        }
        if (!getNumericVerifier().isDigit(ch)) {
            return position * -1;
        }
        int length = query.length();
        // Each pass skips a run of digits and feeds the character that stopped it to the state
        // machine. When that character moves the state to EXPONENT, the next one is fed too, so a
        // sign right after the exponent marker is taken in the same pass.
        while ((stopPosition = skipDigits(query, position, length)) < length) {
            ch = query.charAt(stopPosition);
            state = getNumericVerifier().verifyNumericState(state, ch);
            if (state == NumericStateVerifier.NumericState.EXPONENT && stopPosition + 1 < length) {
                ch = query.charAt(++stopPosition);
                state = getNumericVerifier().verifyNumericState(state, ch);
            }
            if (state.isEnd()) {
                // This is a complete statement immediately followed by some
                // other character that terminates the numeric literal.
                break;
            }
            position = stopPosition + 1;
        }
        if (!state.isComplete() && position < length) {
            ch = query.charAt(position);
            // Try to "complete" the state by transitioning to a DONE state.
            state = getNumericVerifier().verifyNumericState(state, ch);
        }
        // The token ends where the last digit run stopped; an invalid final state returns that
        // position negated.
        return state.isValid() ? stopPosition : stopPosition * -1;
    }

    private static boolean isSingleQuotedStringLiteral(final String query, final int position) {
        return query.charAt(position) == '\'';
    }

    /**
     * Uses whichever quote character sits at position as the delimiter, so it also scans
     * double-quoted identifiers. A doubled quote is an escaped quote: in 'it''s' the scan
     * continues past "''" and returns the index after the final quote. A missing closing quote
     * gives the negated query length.
     */
    private static int verifySingleQuotedStringLiteral(final String query, int position) {
        int length = query.length();
        char q = query.charAt(position++);

        while (position < length) {
            if (query.charAt(position) == q) {
                if (++position < length && query.charAt(position) == q) {
                    position++;
                } else {
                    return position;
                }
            } else {
                position++;
            }
        }
        return length * -1;
    }

    /**
     * Accepts '$', an optional tag without whitespace, and a second '$'. "$$" and "$body$"
     * qualify, while "$1", "$a b$" and a lone '$' do not.
     */
    private static boolean isDollarQuotedStringLiteral(final String query, int position) {
        if (query.charAt(position) != '$') {
            return false;
        }
        position++;
        if (position < query.length() && Character.isDigit(query.charAt(position))) {
            return false;
        }
        char c;
        while (position < query.length() && (c = query.charAt(position)) != '$') {
            if (WHITESPACE_CHECKER.matches(c)) {
                return false;
            }
            position++;
        }
        return position != query.length();
    }

    /**
     * The closing tag must repeat the opening tag exactly. Example: in "$ab$x$ab$" the opening tag
     * ends at 3 and tagLength is 2. The '$' at 5 gives end 8, the four characters from 5 equal
     * "$ab$", and 9 is returned. An empty tag needs only "$$". No match gives the negated query
     * length.
     */
    private static int verifyDollarQuotedStringLiteral(final String query, final int position) {
        final int start = position;
        final int openTagEnd = query.indexOf('$', position + 1);
        final int tagLength = openTagEnd - 1 - start;
        int test = openTagEnd + 1;
        while (test < query.length()) {
            test = query.indexOf('$', test);
            if (test == -1) {
                break;
            }
            if (tagLength == 0) {
                if ((test + 1) < query.length() && query.charAt(test + 1) == '$') {
                    return test + 2;
                }
            } else {
                final int end = test + tagLength + 1;
                if (query.regionMatches(start, query, test, end + 1 - test)) {
                    return end + 1;
                }
            }
            test++;
        }

        return query.length() * -1;
    }

    private static boolean isEscapedStringLiteral(final String query, final int position) {
        return query.startsWith("E'", position) || query.startsWith("e'", position);
    }

    /**
     * Scans from the quote after the 'E' with plain doubled-quote rules, then checks whether the
     * closing quote it found was backslash-escaped. An odd run of backslashes before it means it
     * was, so the scan restarts with that quote as the new opening. For E'a\'b' the first scan
     * returns 5; the single backslash at 3 triggers a rescan from the quote at 4, which ends at 7.
     * A negative end skips the check and is returned as is.
     */
    private static int verifyEscapedStringLiteral(final String query, final int position) {
        int end = verifySingleQuotedStringLiteral(query, position + 1);
        if (end >= 2 && query.charAt(end - 2) == '\\' && countSuccessiveBackslashes(query, end - 2) % 2 != 0) {
            return verifyEscapedStringLiteral(query, end - 2);
        } else {
            return end;
        }
    }

    /**
     * Counts backslashes going backwards from position, stopping at the first other character or
     * at the start of the query.
     */
    private static int countSuccessiveBackslashes(final String query, int position) {
        int count = 0;
        while (position >= 0 && query.charAt(position) == '\\') {
            count++;
            position--;
        }
        return count;
    }

    private static boolean isUnicodeLiteral(final String query, final int position) {
        return query.startsWith("U&'", position) || query.startsWith("u&'", position);
    }

    private static int verifyUnicodeLiteral(final String query, final int position) {
        // position + 2 is the quote after "U&", so the body follows the normal single-quote rules.
        return verifySingleQuotedStringLiteral(query, position + 2);
    }

    private static boolean isHexadecimalLiteral(final String query, final int position) {
        return query.startsWith("X'", position) || query.startsWith("x'", position);
    }

    private static int verifyHexadecimalLiteral(final String query, final int position) {
        return verifyPrefixedStringLiteral(query, position, HEX_CHECKER);
    }

    private static boolean isBitStringLiteral(final String query, final int position) {
        return query.startsWith("B'", position) || query.startsWith("b'", position);
    }

    private static int verifyBitStringLiteral(final String query, final int position) {
        return verifyPrefixedStringLiteral(query, position, BINARY_CHECKER);
    }

    /**
     * Skips the two-character prefix, then requires each body character to pass valueChecker, with
     * line breaks allowed between them. Example: X'1F' returns 5, X'1G' returns -3 at the 'G', and
     * a body without a closing quote returns the negated length.
     */
    private static int verifyPrefixedStringLiteral(final String query, int position, CharChecker valueChecker) {
        position += 2;
        while (position < query.length() && query.charAt(position) != '\'') {
            position = skipLineTerminatingSequence(query, position);
            if (position == query.length() || !valueChecker.matches(query.charAt(position))) {
                return position * -1;
            }
            position++;
        }
        return position < query.length() ? ++position : position * -1;
    }

    private static boolean isQuotedIdentifier(final String query, final int position) {
        return query.charAt(position) == '"';
    }

    /**
     * A U&" prefix counts as the start of an identifier, as do letters, '_' and '$'; a digit
     * cannot start one.
     */
    private static boolean isIdentifier(final String query, final int position) {
        char c = query.charAt(position);
        return isUnicodeIdentifier(query, position) || Character.isLetter(c) || c == '_' || c == '$';
    }

    private static boolean isUnicodeIdentifier(final String query, final int position) {
        return query.startsWith("U&\"", position) || query.startsWith("u&\"", position);
    }

    private static boolean isMultiPartIdentifier(final String query, final int position) {
        return position < query.length() && query.charAt(position) == '.';
    }

    /**
     * The first character was already accepted, so scanning starts one past it. A U&" prefix jumps
     * to the end of its double-quoted part. Besides '$', '_', letters and digits, any character
     * from 128 up is accepted. A '.' after the name continues with the next part, so "s.t" and
     * "t.*" are read as one token.
     */
    private static int verifyIdentifier(final String query, final int position) {
        int length = query.length();
        boolean match;
        int stopPosition = position + 1;
        while (stopPosition < length) {
            if (isUnicodeIdentifier(query, stopPosition - 1)) {
                stopPosition = verifySingleQuotedStringLiteral(query, stopPosition + 1);
                if (stopPosition < 0) {
                    return stopPosition;
                }
            } else {
                char c = query.charAt(stopPosition);
                match = c == '$' || c == '_' || LETTER_OR_DIGIT_CHECKER.matches(c);
                if (match || c >= 128) {
                    stopPosition++;
                    continue;
                }
            }
            if (isMultiPartIdentifier(query, stopPosition)) {
                return verifyMultiPartIdentifier(query, stopPosition + 1);
            }
            else {
                return stopPosition;
            }
        }
        return length;
    }

    private static int verifyMultiPartIdentifier(final String query, int position) {
        if (position < query.length()) {
            char c = query.charAt(position);
            if (c == '*') {
                return position + 1;
            } else if (isQuotedIdentifier(query, position)) {
                return verifyQuotedIdentifier(query, position);
            } else if (isIdentifier(query, position)) {
                return verifyIdentifier(query, position);
            }
        }
        // A dot followed by nothing usable, as in "t.1" or "t." at the end, fails at the index
        // just after the dot.
        return position * -1;
    }

    private static int verifyQuotedIdentifier(final String query, final int position) {
        // Double-quoted names use the same doubled-quote escape as strings, so "a""b" is one name.
        int end = verifySingleQuotedStringLiteral(query, position);
        if (end < 0) {
            return query.length() * -1;
        } else if (end < query.length() && isMultiPartIdentifier(query, end)) {
            return verifyMultiPartIdentifier(query, end + 1);
        }
        return end;
    }

    @Override
    protected NumericStateVerifier getNumericVerifier() {
        return NUMERIC_STATE_VERIFIER;
    }

    /**
     * isSuffix always answers false, so numbers here take no type suffix, and nextStateForSuffix
     * throws if it is called anyway.
     */
    private static final NumericStateVerifier NUMERIC_STATE_VERIFIER = new NumericStateVerifier() {
        @Override
        protected NumericState nextStateForSuffix() {
            throw new IllegalStateException("SUFFIX is not a valid state");
        }

        @Override
        protected boolean isDigit(char ch) {
            return DIGIT_CHECKER.matches(ch);
        }

        @Override
        protected boolean isSuffix(char ch) {
            return false;
        }
    };

    @Override
    protected PostgresSQLToken getLengthOneDelimiterToken() {
        return PostgresSQLToken.LENGTH_ONE_DELIMITER;
    }

    @Override
    public DatabaseVendor getDatabaseVendor() {
        return DatabaseVendor.POSTGRES;
    }
}
