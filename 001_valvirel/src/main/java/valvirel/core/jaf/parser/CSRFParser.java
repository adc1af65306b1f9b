package valvirel.core.jaf.parser;

import sylara.unsafe.Inaccessible;

import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleParameterException;

/**
 * Parser implementation for the CSRF filter.
 */
@Inaccessible
class CSRFParser extends ParameterParser {
    /**
     * Constructs the CSRFParser instance.
     * @param parameter rule parameter
     * @throws valvirel.core.jaf.InvalidRuleException if the rule is invalid
     */
    CSRFParser(String parameter) throws InvalidRuleException {
        super(parameter);
    }

    /**
     * Checks for presence of '*' wildcard.
     * @return an array of String parameters
     * @throws InvalidRuleException if the rule is invalid
     */
    @Override
    public List<String> parse() throws InvalidRuleException {
        // Only an exact "*" is accepted, with no trimming. Anything else raises
        // InvalidRuleParameterException carrying the parameter.
        if (parameter.equals("*")) {
            derivedParameters.add(parameter);
        } else {
            throw new InvalidRuleParameterException(parameter);
        }
        return derivedParameters;
    }
}
