/*
 * Base of the rule parameter parsers: the constructor rejects a null or empty parameter, and each
 * subclass's parse appends its results to the shared derivedParameters list and returns it.
 */
package valvirel.core.jaf.parser;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.jaf.InvalidRuleException;

@Inaccessible
public abstract class ParameterParser {
	protected final String parameter;
	protected final List<String> derivedParameters = new ArrayList<String>();
	
	ParameterParser(String parameter) throws InvalidRuleException{
		if(parameter == null || parameter.length() == 0){
			throw new InvalidRuleException("parameter cannot be empty");
		}
		this.parameter = parameter;
	}
	
	public abstract List<String> parse() throws InvalidRuleException;
}
