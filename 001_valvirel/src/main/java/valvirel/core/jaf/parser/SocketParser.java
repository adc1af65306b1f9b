package valvirel.core.jaf.parser;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleParameterException;

/**
 * Parser for the socket protocol upgrade family of rule types (e.g. TLSUpgrade, and TCPtoSSL). These types have
 * a limited parameter format which indicates the socket type and the port it is using as a source port, e.g.
 * "Server;sourceport=8080" or  "Server;sourceport=8081"
 *
 */
public abstract class SocketParser extends ParameterParser {

    public static final String PARAMETER_SEPARATOR = ";";
    public static final String KEYVALUE_SEPARATOR = "=";
    public static final String SOCKET_TYPE_SERVER = "server";
    public static final String SOURCE_PORT = "sourceport";
    private static final String WHITESPACE = "\\s+";
    private static final String NOSPACE = "";

    SocketParser(String parameter) throws InvalidRuleException {
        super(parameter);
    }

    /**
     * requires: value is non-null and contains an ASCII encoded integer value.
     * returns: integer representation of value
     *
     * @param value string representation of a port number
     * @return Integer port number
     */
    public static Integer getSourcePortNumber(final String value) {
        // The value is normalized first, so " 8080 " becomes "8080". Non-numeric text still throws
        // NumberFormatException.
        final String portNumber = enforceStringFormat(value);

        return Integer.parseInt(portNumber);
    }

    /**
     * requires: value is non null and contains a KEYVALUE_SEPARATOR
     * ensures: returns the value after the KEYVALUE_SEPARATOR
     * on failure throws an InvalidRuleParameterException
     *
     * @param value string with key-value pair
     * @return value string starting with a digit
     */
    public static String getSourcePortValueFromParameter(final String value) throws InvalidRuleException {
        final String parameter = enforceStringFormat(value);
        String portNumber = NOSPACE;

        // A limit of 2 keeps everything after the first '=' together. "sourceport=80=1" gives
        // "80=1", which only fails later when parsed.
        final String parameters[] = parameter.split(KEYVALUE_SEPARATOR, 2);

        if (parameters.length == 2) {
            portNumber = parameters[1];
            // Only the first character is checked to be a digit. The rest is left to
            // checkPortValueValidity.
            if ((portNumber.length() == 0) || !Character.isDigit(portNumber.charAt(0))) {
                throwInvalidRuleParameterException(parameter);
            }
        } else {
            throwInvalidRuleParameterException(parameter);
        }

        return portNumber;
    }

    /**
     * requires: value is non null
     * requires: value has a string value that converts to an integer
     * ensures: builds a parameter from the supplied string value and throws
     * parse exception if the string value is not between 0 and 65535
     *        
     * @param value string containing a port number between 0 and 65535
     */
    void checkPortValueValidity(final String value) throws InvalidRuleException {
        int i = 0;

        try {
            i = getSourcePortNumber(value);
        } catch (Exception e) {
            throwInvalidRuleParameterException(parameter);
        }

        // 0 is accepted here, unlike NetworkParser, where ports start at 1.
        if ((i < 0) || (i > 65535))
            throwInvalidRuleParameterException(parameter);
    }

    static String enforceStringFormat(String value) {
        // This removes all whitespace and lowercases, so "Server ; SourcePort = 8080" becomes
        // "server;sourceport=8080".
        return value.replaceAll(WHITESPACE, NOSPACE).toLowerCase();
    }

    static void throwInvalidRuleParameterException(String value) throws InvalidRuleException {
        // This always throws. Code after a call to it is never reached on that path.
        throw new InvalidRuleParameterException(value);
    }
}
