/*
 * Replaces each ${NAME} in a rule string with the value of NAME from the map given at
 * construction, and turns any failure into InvalidRuleVariableSubstitutionException. substitute
 * returns the input unchanged when it has no "${"; otherwise substituteAll walks the text left to
 * right, handling escapes, replacing closed tokens and leaving an unclosed one as it is.
 */
package valvirel.core.jaf;

import sylara.unsafe.Inaccessible;

import java.util.Map;
import java.util.NoSuchElementException;

/**
 * The environment variable tokens replacer.
 *
 * Replaces ${ENV_VAR} parts of the a given input String with the environment variable for that token
 * contained within the Map given to the constructor.
 */
@Inaccessible
public class EnvironmentVariablesSubstitutor
{
    private static final String OPEN = "${";
    private static final String CLOSE = "}";
    private final static char ESCAPE = '$';
    private static final int ESCAPE_LENGTH = 1;

    private final Map<String, String> env;

    public EnvironmentVariablesSubstitutor(Map<String, String> env)
    {
        this.env = env;
    }

    public String substitute(String token) throws InvalidRuleVariableSubstitutionException
    {
        int open = token.indexOf(OPEN);
        if (open == -1)
            return token;

        try
        {
            StringBuilder builder = new StringBuilder(token);
            return substituteAll(builder, open);
        }
        catch (IllegalArgumentException e)
        {
            throw new InvalidRuleVariableSubstitutionException(e.getMessage(), e);
        }
        catch (NoSuchElementException e)
        {
            throw new InvalidRuleVariableSubstitutionException(e.getMessage(), e);
        }
    }

    private String substituteAll(StringBuilder token, int open)
    {
        while (open > -1)
        {
            // "$${X}" is an escape: the extra '$' is deleted and scanning resumes past the "${",
            // so the output holds the literal "${X}".
            if (open - ESCAPE_LENGTH >= 0 && token.charAt(open - ESCAPE_LENGTH) == ESCAPE)
            {
                token.deleteCharAt(open - ESCAPE_LENGTH);
                open += OPEN.length() - ESCAPE_LENGTH;
            }
            else
            {
                // Looks for the first '}' after the opener; if there is none, the rest of the text
                // is left untouched.
                int close = token.indexOf(CLOSE, open + OPEN.length());
                if (close > -1)
                {
                    String substitution = token.substring(open + OPEN.length(), close);
                    open = substitute(token, open, close + CLOSE.length(), substitution);
                }
                else
                    break;
            }

            // The index returned by substitute points past the inserted value, so a value that
            // itself contains "${" is not expanded again.
            open = token.indexOf(OPEN, open);
        }
        return token.toString();
    }

    private int substitute(StringBuilder builder, int open, int close, String substitution)
    {
        // A nested opener such as "${A${B}}" reaches here with "A${B" and is rejected.
        if (substitution.contains(OPEN))
            throw new IllegalArgumentException(getExceptionPrefix(substitution) + " contains " + OPEN);

        String newSubstitution = getSubstitution(substitution);
        builder.replace(open, close, newSubstitution);
        return open + newSubstitution.length();
    }

    private String getSubstitution(String token)
    {
        String substitution = env.get(token);
        // A variable that is missing or set to the empty string counts as unset and fails.
        if (substitution != null && substitution.length() != 0)
            return substitution;
        else
            throw new NoSuchElementException(getExceptionPrefix(token) + " is not set");
    }

    private static String getExceptionPrefix(String token)
    {
        return "environment variable " + OPEN + token + CLOSE;
    }
}
