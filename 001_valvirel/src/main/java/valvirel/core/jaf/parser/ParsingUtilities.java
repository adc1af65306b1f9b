package valvirel.core.jaf.parser;

import sylara.unsafe.Inaccessible;

import java.util.ArrayList;
import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.RuleType;
import valvirel.core.utils.PathUtils;

/**
 * Static class for holding utility functions used in the parsing of 
 * rule parameter strings.
 */
@Inaccessible
public class ParsingUtilities {
	/**
	 * requires: parameter is not null and has a length > 0
	 * requires: type is not null
	 * ensures: returns either the parameterised parameter string or in
	 * the case that parameterisation isn't supported for this parameter
	 * type ensures that the original parameter string is returned.
	 * @param parameter
	 * @param type
	 * @return parameter string
	 */
	public static List<String> parseParameter(final String parameter, final RuleType type) 
	throws InvalidRuleException {
                ParameterParser localrp = null;
		// The colon check runs before a parser is chosen, so a bad file or database parameter
		// never reaches its parser.
		checkParameterForColon(type, parameter);
		
		switch(type){
			case FILE_EXEC:
                localrp = new FileParser(parameter);
                break;
			case FILE_NATIVE:
                localrp = new NativeParser(parameter);
                break;
			case NETWORK_ACCEPT:
			case NETWORK_CONNECT:
                localrp = new NetworkCIDRParser(parameter);
                break;
			case NETWORK_BIND:
			case NETWORK_SERVERBIND:
                localrp = new NetworkParser(parameter);
                break;
			case NETWORK_TCPTOSSL:
                localrp = new TCPtoSSLParser(parameter);
                break;
			case NETWORK_TLSUPGRADE:
                localrp = new TLSUpgradeParser(parameter);
                break;
			case CSRF_STP:
                localrp = new CSRFParser(parameter);
                break;
			case SESSION_PROTECT:
                localrp = new SessionParser(parameter);
                break;
			case DESERIAL_HARDEN:
                localrp = new DeserialParser(parameter);
                break;
			// Rule types without a parser, including SQLI_DATABASE, fall through here and are
			// returned unchanged.
			default:
                break;
		}
		
		List<String> derivedParameters;
		if(localrp != null){
			derivedParameters = localrp.parse();
		}else{
			// The result is a one-element list holding the untouched parameter.
			derivedParameters = new ArrayList<String>();
			derivedParameters.add(parameter);
		}
		
		return derivedParameters;
	}

	/**
	 * Colons are rejected for file rules (except on Windows file systems)
	 * and for database rules; other rule types accept them.
	 */
	private static void checkParameterForColon(RuleType type, String parameter) throws InvalidRuleException {
		if(parameter.contains(":")){
			switch(type){
				case FILE_EXEC:
				case FILE_NATIVE:
					// On Windows file systems the colon is allowed for both file rule types.
					if(PathUtils.isWindowsFileSystem){
						return;
					}
					break;
				// A database parameter is rejected whenever it contains a colon.
				case SQLI_DATABASE:
					break;
				default:
					return;
			}
			throw new InvalidRuleException("syntax error");
		}

	}
	
}
