package valvirel.core.jaf.parser;

import sylara.unsafe.Inaccessible;

import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleParameterException;

/**
 * Deserialization filter rule parameter parser. Valid parameters: dos|system.
 */
@Inaccessible
public class DeserialParser extends ParameterParser {

    /** Defined action if a DOS exploit is detected. */
    public static final String PARAMETER_DOS                    = "dos";
    /** Defined action if a system call deserialization exploit is detected. */
    public static final String PARAMETER_SYSTEM                 = "system";
    // Accepted parameter values.
    private static final String[] VALID_PARAMETERS               = { PARAMETER_DOS, PARAMETER_SYSTEM };

    DeserialParser(String parameter) throws InvalidRuleException {
        super(parameter);
    }

    /**
     * Validates the parameter against the accepted values: dos|system.
     * @return a list of deserial parameters
     * @throws InvalidRuleException if the rule is invalid
     */
    @Override
    public List<String> parse() throws InvalidRuleException {
        // The comparison ignores case, but the parameter is stored as given; "DOS" stays "DOS".
        // Anything other than dos or system is rejected.
        for (String derivedParam : VALID_PARAMETERS) {
            if (parameter.equalsIgnoreCase(derivedParam)) {
                derivedParameters.add(parameter);
                return derivedParameters;
            }
        }
        throw new InvalidRuleParameterException(parameter);
    }
}
