/*
 * Lists the CSRF configuration keys a rule may contain. It maps each key's text to a constant and
 * picks the parser that turns the key's value text into a list of strings. Configuration uses both
 * steps when it reads one "key=value" parameter.
 */
package valvirel.core.jaf.csrf;

import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.parser.BooleanParser;
import valvirel.core.jaf.parser.CSRFTokenNameParser;
import valvirel.core.jaf.parser.MethodsParser;
import valvirel.core.jaf.parser.ParameterParser;
import valvirel.core.jaf.parser.WhitelistParser;

@Inaccessible
public enum ConfigType {
	WHITELIST("whitelist"),
	METHODS("methods"),
	SINGLE_TOKEN("singleToken"),
	VALIDATE_X_REQUESTED_WITH_HEADER("validateXRequestedWithHeader"),
	CSRF_TOKEN_NAME("tokenName");


	/**
	 * The exact key text as written in a rule; toString returns it unchanged.
	 */
	private final String typeString;

	ConfigType(String typeString) {
		this.typeString = typeString;
	}

	/**
	 * The match is case-sensitive and exact, so "singleToken" gives SINGLE_TOKEN but "singletoken"
	 * or null gives null, which Configuration rejects as not configurable.
	 */
	public static ConfigType fromString(String typeString){
		for(ConfigType type : ConfigType.values()) {
			if(type.typeString.equals(typeString)) return type;
		}
		return null;
	}

	@Override public String toString() {
		return typeString;
	}

	/**
	 * Both boolean keys share BooleanParser and pass this, so the parser knows which key it is
	 * reading.
	 */
	public ParameterParser getParser(String parameterValue) throws InvalidRuleException  {
		switch (this) {
			case WHITELIST:
				return new WhitelistParser(parameterValue);
			case METHODS:
				return new MethodsParser(parameterValue);
			case SINGLE_TOKEN:
				return new BooleanParser(parameterValue,this);
			case VALIDATE_X_REQUESTED_WITH_HEADER:
				return new BooleanParser(parameterValue,this);
			case CSRF_TOKEN_NAME:
				return new CSRFTokenNameParser(parameterValue);
		}
		// Reached only if a constant has no case above; it asserts and returns null.
		VMLog.__assert(false, "Type doesn't exist!");
		return null;
	}

}
