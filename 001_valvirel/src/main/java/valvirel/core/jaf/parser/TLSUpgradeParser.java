package valvirel.core.jaf.parser;

import sylara.unsafe.Inaccessible;

import java.util.List;

import valvirel.core.jaf.InvalidRuleException;

/**
 * Parser for the TLSUpgrade rule type. The parameter must describe a server
 * socket and specify what port it is using as a source port, e.g.
 * "Server;sourceport=8080"
 *
 */
@Inaccessible
public class TLSUpgradeParser extends SocketParser {

	TLSUpgradeParser(String parameter) throws InvalidRuleException {
		super(parameter);
	}

	@Override
	public List<String> parse() throws InvalidRuleException {
		String socketParameters = enforceStringFormat(this.parameter);

		// The split is limited to 2, so extra ';' stay in the port part and make the port value
		// fail to parse.
		String params[] = socketParameters.split(PARAMETER_SEPARATOR, 2);
		if (params.length != 2) {
			throwInvalidRuleParameterException(this.parameter);
		}

		String socketType = params[0];
		String portnumber = params[1];

		if (!socketType.equals(SOCKET_TYPE_SERVER) || !portnumber.startsWith(SOURCE_PORT + KEYVALUE_SEPARATOR)) {
			throwInvalidRuleParameterException(this.parameter);
		}
		checkPortValueValidity(getSourcePortValueFromParameter(portnumber));

		// The lowercased, whitespace-free form is what gets stored. Error messages still quote the
		// original parameter.
		this.derivedParameters.add(socketParameters);
		return derivedParameters;
	}
}
