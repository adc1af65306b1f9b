package valvirel.core.jaf.parser;

import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.csrf.CSRFHttpMethod;

/**
 * Parse the methods that should trigger CSRF protection.
 */
public class MethodsParser extends ParameterParser{

    /**
     * Constructs the MethodsParser instance.
     * @param parameter rule parameter
     * @throws valvirel.core.jaf.InvalidRuleException if the method is not valid
     */
    public MethodsParser(String parameter) throws InvalidRuleException {
        super(parameter);
    }

    /**
     * Returns an array of all the methods that should trigger CSRF protection.
     * @return an array of String parameters
     * @throws InvalidRuleException if the method is not valid
     */
    @Override
    public List<String> parse() throws InvalidRuleException {
        // Empty entries are rejected up front: leading, trailing or doubled commas. Spaces around
        // commas are allowed because each entry is trimmed.
        if (parameter.trim().startsWith(",") || parameter.trim().endsWith(",") || parameter.trim().contains(",,")) {
            throw new InvalidRuleException("parameter '" + parameter + "' is invalid.");
        }
        String[] methods = parameter.split(",");
        for (String method : methods) {
            // Methods are uppercased before the support and duplicate checks, so "post, POST"
            // counts as a duplicate.
            String temp = method.toUpperCase().trim();
            if (!CSRFHttpMethod.isSupported(temp)) {
                throw new InvalidRuleException("parameter '" + method + "' is not supported");
            }
            if (derivedParameters.contains(temp)) {
                throw new InvalidRuleException("parameter '" + method + "' is defined more than once");
            }
            derivedParameters.add(temp);
        }
        return derivedParameters;
    }
}
