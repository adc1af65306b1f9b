package valvirel.core.jaf.sql;

import java.util.Arrays;

/**
 * Scanning steps shared by the vendor lexers. Like the verify methods of the lexers, each returns
 * the index just past the token, or a negated index when the token is malformed or unterminated.
 */
final class SQLLexing
{
    private SQLLexing() {}

    /**
     * Numbers of the dialects that take no suffix (all but Oracle).
     */
    static final NumericStateVerifier NO_SUFFIX_NUMBERS = new NumericStateVerifier()
    {
        @Override
        protected NumericState nextStateForSuffix()
        {
            throw new IllegalStateException("SUFFIX is not a valid state");
        }

        @Override
        protected boolean isDigit(char ch)
        {
            return SQLSyntaxVerifier.DIGIT_CHECKER.matches(ch);
        }

        @Override
        protected boolean isSuffix(char ch)
        {
            return false;
        }
    };

    /**
     * "--" or another opener up to and including the next line terminator ("\n", "\r" or "\r\n"),
     * or to the end of the query.
     */
    static int lineComment(String query, int position, int openerLength)
    {
        int i = position + openerLength;

        while (i < query.length()) {
            char c = query.charAt(i++);

            if (c == '\n') {
                return i;
            }
            if (c == '\r') {
                return (i < query.length() && query.charAt(i) == '\n') ? i + 1 : i;
            }
        }
        return query.length();
    }

    /**
     * A comment from "/*" to its closing mark. With nesting, each inner opener needs its own
     * closing mark. An unterminated comment runs to the end of the query.
     */
    static int blockComment(String query, int position, boolean nested)
    {
        int depth = 1;
        int i = position + 2;

        while (i < query.length() - 1) {
            if (query.charAt(i) == '*' && query.charAt(i + 1) == '/') {
                i += 2;
                if (--depth == 0) {
                    return i;
                }
            } else if (nested && query.charAt(i) == '/' && query.charAt(i + 1) == '*') {
                i += 2;
                depth++;
            } else {
                i++;
            }
        }
        return query.length();
    }

    /**
     * A text quoted by the character at position and closed by closeQuote. A doubled closing quote
     * stands for one, and with backslashEscapes a backslash takes the next character literally.
     * Example: 'it''s' and 'it\'s'.
     */
    static int quoted(String query, int position, char closeQuote, boolean backslashEscapes)
    {
        int length = query.length();
        int i = position + 1;

        while (i < length) {
            char c = query.charAt(i++);

            if (backslashEscapes && c == '\\') {
                i++;
            } else if (c == closeQuote) {
                if (i < length && query.charAt(i) == closeQuote) {
                    i++;
                } else {
                    return i;
                }
            }
        }
        return length * -1;
    }

    /**
     * The prefix characters, then a quoted text whose characters must all pass checker, as in
     * X'1F' or B'101'.
     */
    static int prefixedQuoted(String query, int position, int prefixLength,
                              SQLSyntaxVerifier.CharChecker checker)
    {
        int i = position + prefixLength + 1;

        while (i < query.length() && query.charAt(i) != '\'') {
            if (!checker.matches(query.charAt(i))) {
                return i * -1;
            }
            i++;
        }
        return i < query.length() ? i + 1 : i * -1;
    }

    static boolean startsWithIgnoreCase(String query, int position, String prefix)
    {
        return query.regionMatches(true, position, prefix, 0, prefix.length());
    }

    /**
     * ASCII letters and digits, '_', any character at or above 128 and the vendor's extra
     * characters.
     */
    static boolean isIdentifierChar(char c, String extraChars)
    {
        return SQLSyntaxVerifier.LETTER_OR_DIGIT_CHECKER.matches(c) || c == '_' || c >= 128
               || extraChars.indexOf(c) >= 0;
    }

    static boolean isIdentifierStart(char c, String extraChars)
    {
        return SQLSyntaxVerifier.LETTER_CHECKER.matches(c) || c == '_' || c >= 128
               || extraChars.indexOf(c) >= 0;
    }

    static int identifier(String query, int position, String extraChars)
    {
        int i = position + 1;

        while (i < query.length() && isIdentifierChar(query.charAt(i), extraChars)) {
            i++;
        }
        return i;
    }

    /**
     * A digit, or a '.' followed by a digit.
     */
    static boolean isNumber(String query, int position)
    {
        char c = query.charAt(position);

        if (c == '.') {
            return position + 1 < query.length()
                   && SQLSyntaxVerifier.DIGIT_CHECKER.matches(query.charAt(position + 1));
        }
        return SQLSyntaxVerifier.DIGIT_CHECKER.matches(c);
    }

    /**
     * Feeds the characters after the first one to the numeric state machine until the literal
     * ends. A literal that ends in an invalid state, as "1e" does, fails at its end.
     */
    static int number(String query, int position, NumericStateVerifier verifier)
    {
        NumericStateVerifier.NumericState state = (query.charAt(position) == '.')
                ? NumericStateVerifier.NumericState.DECIMAL
                : NumericStateVerifier.NumericState.FIRST_DIGIT;
        int i = position + 1;

        for (; i < query.length(); i++) {
            state = verifier.verifyNumericState(state, query.charAt(i));

            if (state.isEnd()) {
                break;
            }
        }
        return state.isValid() ? i : i * -1;
    }

    /**
     * "0x" followed by hex digits. With emptyAllowed, "0x" alone is a (empty) binary value.
     */
    static boolean isHexNumber(String query, int position, boolean emptyAllowed)
    {
        return query.startsWith("0x", position) || query.startsWith("0X", position)
               ? emptyAllowed || (position + 2 < query.length()
                                  && SQLSyntaxVerifier.HEX_CHECKER.matches(query.charAt(position + 2)))
               : false;
    }

    static int hexNumber(String query, int position)
    {
        int i = position + 2;

        while (i < query.length() && SQLSyntaxVerifier.HEX_CHECKER.matches(query.charAt(i))) {
            i++;
        }
        return i;
    }

    /**
     * The vendor's operators of two or more characters, found longest first.
     */
    static PrefixTree operators(String... operators)
    {
        return new PrefixTree(Arrays.asList(operators));
    }

    static boolean isOneOf(char c, String chars)
    {
        return chars.indexOf(c) >= 0;
    }
}
