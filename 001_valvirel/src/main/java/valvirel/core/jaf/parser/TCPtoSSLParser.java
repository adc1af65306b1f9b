package valvirel.core.jaf.parser;

import sylara.unsafe.Inaccessible;

import java.util.List;

import valvirel.core.jaf.InvalidRuleException;

/**
 * Parser for the TCPtoSSL rule type. The parameter must describe a server
 * socket and specify what port it is using as a source port, e.g.
 * "Server;sourceport=8080"
 *
 */
@Inaccessible
public class TCPtoSSLParser extends SocketParser {

	TCPtoSSLParser(String parameter) throws InvalidRuleException {
		super(parameter);
	}

	@Override
	public List<String> parse() throws InvalidRuleException {
		final String socketParameters = enforceStringFormat(this.parameter);

		// A limit of 2 leaves any further ';' in the port part. "server;sourceport=80;x" then
		// fails when "80;x" is parsed.
		final String params[] = socketParameters.split(PARAMETER_SEPARATOR, 2);
		if (params.length != 2) {
			throwInvalidRuleParameterException(this.parameter);
		}

		final String socketType = params[0];
		final String portnumber = params[1];

		if (!socketType.equals(SOCKET_TYPE_SERVER) || !portnumber.startsWith(SOURCE_PORT + KEYVALUE_SEPARATOR)) {
			throwInvalidRuleParameterException(this.parameter);
		}
		checkPortValueValidity(getSourcePortValueFromParameter(portnumber));

		// The normalized form is stored, not the text as written, while errors report the original
		// parameter.
		this.derivedParameters.add(socketParameters);
		return derivedParameters;
	}
	
}
