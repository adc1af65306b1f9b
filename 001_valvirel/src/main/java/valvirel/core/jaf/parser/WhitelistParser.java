/*
 * Splits a comma-separated whitelist into entries, validating each as a URI path once '^'
 * characters are trimmed.
 */
package valvirel.core.jaf.parser;

import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.utils.HttpUtils;
import valvirel.core.utils.StringUtils;

public class WhitelistParser extends ParameterParser {

	public static final char WILDCARD = '^';
		
	public WhitelistParser(String parameter) throws InvalidRuleException {
		super(parameter);
	}

	@Override
	public List<String> parse() throws InvalidRuleException {
		for(String param : parameter.split(",")){
			if(!HttpUtils.isValidURIPath(StringUtils.trimCharacter(param, WILDCARD))){
				throw new InvalidRuleException("invalid URI '" + param + "' for whitelist config");
			}
			// The duplicate check compares the untrimmed entries exactly, so "^/a" and "/a" count
			// as distinct, while a repeated "/a" throws.
			if(derivedParameters.contains(param)){
				throw new InvalidRuleException("parameter '" + param + "' is defined more than once");
			}
			derivedParameters.add(param);	
		}
		return derivedParameters;
	}

		
}
