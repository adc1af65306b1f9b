package valvirel.core.jaf.parser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import valvirel.core.jaf.InvalidRuleException;

/**
 * Parser implementation for the CSRF token name. Currently
 * supports URL safe characters.
 */
public class CSRFTokenNameParser extends ParameterParser {
    private static final int MIN_LENGTH = 5;
    private static final int MAX_LENGTH = 20;

    /**
     * Constructs the CSRFTokenNameParser instance.
     * @param parameter rule parameter
     * @throws valvirel.core.jaf.InvalidRuleException if the rule is invalid
     */
    public CSRFTokenNameParser(String parameter) throws InvalidRuleException {
        super(parameter);
    }

    /**
     * Check that the token name is valid.
     * @return an array of String parameters
     * @throws InvalidRuleException if the rule is invalid
     */
    @Override
    public List<String> parse() throws InvalidRuleException {
        validateTokenName();
        derivedParameters.add(parameter.trim());
        return derivedParameters;
    }

    private void validateTokenName() throws InvalidRuleException {
        // The length bound of 5 to 20 inclusive is checked on the untrimmed value.
        if (parameter.length() >= MIN_LENGTH && parameter.length() <= MAX_LENGTH) {
            try {
                // URLEncoder leaves only letters, digits and ".-*_" unchanged, so any other
                // character fails. For example, "my token" encodes to "my+token" and is rejected.
                // Spaces therefore never survive validation, so the trim in parse cannot change an
                // accepted name.
                String encodedUrl = URLEncoder.encode(parameter, "UTF-8");
                //If the encoded url equals the url which we encoded, it is considered safe
                if (!encodedUrl.equals(parameter)) {
                    throw new InvalidRuleException("The user-defined CSRF token name of " + parameter + " is not URL safe. Please only use URL safe characters for the CSRF token name.");
                }
            } catch (UnsupportedEncodingException e) {
                //The JVM is required to support UTF-8 encoding. This exception should never occur.
            }

        } else {
            throw new InvalidRuleException("The user-defined CSRF token name of " + parameter + " needs to be between " + MIN_LENGTH + " to " + MAX_LENGTH + " characters long.");
        }
    }

}
