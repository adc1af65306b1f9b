package valvirel.core.jaf.parser;

import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.csrf.ConfigType;

/**
 * Parser implementation for the JVM config parameters which accept boolean values. Currently
 * supports true and false
 */
public class BooleanParser extends ParameterParser {

    private ConfigType configType;

    /**
     * Constructs the BooleanParser instance.
     * @param parameter rule parameter
     * @param configType config whose value is being parsed
     * @throws valvirel.core.jaf.InvalidRuleException if the rule is invalid
     */
    public BooleanParser(String parameter, ConfigType configType) throws InvalidRuleException {
        super(parameter);
        this.configType = configType;
    }

    /**
     * Parse to check that the Boolean value is true or false.
     * @return an array of String parameters
     * @throws InvalidRuleException if the rule is invalid
     */
    @Override
    public List<String> parse() throws InvalidRuleException {
        // Matching ignores case, but the original casing is stored; "TRUE" stays "TRUE".
        // configType is used only in the error message.
        if (parameter.equalsIgnoreCase(Boolean.TRUE.toString()) || parameter.equalsIgnoreCase(Boolean.FALSE.toString())) {
            derivedParameters.add(parameter);
        } else {
            throw new InvalidRuleException("value can either be " + Boolean.TRUE + " or " + Boolean.FALSE + " for " + configType.toString() + " config");
        }
        return derivedParameters;
    }
}
