package valvirel.core.jaf.sql;

/**
 * State machine for numeric literals. The lexer skips runs of digits itself and feeds only the
 * character that ends a run: "12.5e-3" goes FIRST_DIGIT -'.'-> DECIMAL -'e'-> EXPONENT -'-'->
 * EXPONENT_SIGN -'3'-> EXPONENT_DIGIT, and the character after the literal gives DONE.
 */
public abstract class NumericStateVerifier
{
    public static enum NumericState
    {
        FIRST_DIGIT,
        DECIMAL,
        EXPONENT,
        EXPONENT_SIGN,
        EXPONENT_DIGIT,
        SUFFIX,
        DONE,
        ERROR;

        /**
         * The literal has ended, well formed or not.
         */
        public boolean isEnd()
        {
            return this == DONE || this == ERROR;
        }

        public boolean isComplete()
        {
            return this == DONE;
        }

        /**
         * The literal may end in this state. An exponent marker or sign needs digits after it.
         */
        public boolean isValid()
        {
            return this != ERROR && this != EXPONENT && this != EXPONENT_SIGN;
        }
    }

    protected abstract NumericState nextStateForSuffix();

    protected abstract boolean isDigit(char ch);

    protected abstract boolean isSuffix(char ch);

    public NumericState verifyNumericState(NumericState state, char ch)
    {
        switch (state) {
            case FIRST_DIGIT:
                if (ch == '.') {
                    return NumericState.DECIMAL;
                }
                // fall through: the integer part continues like the fraction
            case DECIMAL:
                if (isDigit(ch)) {
                    return state;
                } else if (ch == 'e' || ch == 'E') {
                    return NumericState.EXPONENT;
                } else if (isSuffix(ch)) {
                    return nextStateForSuffix();
                }
                return NumericState.DONE;

            case EXPONENT:
                if (ch == '+' || ch == '-') {
                    return NumericState.EXPONENT_SIGN;
                }
                return isDigit(ch) ? NumericState.EXPONENT_DIGIT : NumericState.ERROR;

            case EXPONENT_SIGN:
                // The lexer has skipped the digits after the sign before it feeds the next
                // character, so a non-digit here ends the literal.
                return isDigit(ch) ? NumericState.EXPONENT_DIGIT : NumericState.DONE;

            case EXPONENT_DIGIT:
                if (isDigit(ch)) {
                    return state;
                }
                return isSuffix(ch) ? nextStateForSuffix() : NumericState.DONE;

            case SUFFIX:
                return NumericState.DONE;

            default:
                return state;
        }
    }
}
