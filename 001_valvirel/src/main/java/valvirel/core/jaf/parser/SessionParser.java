/*
 * Accepts only the regenerateSID session parameter and returns it unchanged as the single derived
 * parameter; any other value raises InvalidRuleParameterException.
 */
package valvirel.core.jaf.parser;

import sylara.unsafe.Inaccessible;

import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleParameterException;

/**
 * Parser for session rule parameters.
 * This parser currently supports "regenerateSID" rule parameter.
 *
 */
@Inaccessible
public class SessionParser extends ParameterParser {

	public static final String REGENERATE_SID_PARAMETER = "regenerateSID";

	SessionParser(String parameter) throws InvalidRuleException {
		super(parameter);
	}
	
	@Override
	public List<String> parse() throws InvalidRuleException {
		// The match ignores case, so "REGENERATESID" passes, but the stored entry keeps the
		// caller's original casing.
		if (!this.parameter.equalsIgnoreCase(REGENERATE_SID_PARAMETER)) {
			throw new InvalidRuleParameterException(this.parameter);
		}

		derivedParameters.add(parameter);
		return derivedParameters;
	}
}
