/*
 * Holds the string keys that name extension fields in security log entries, grouped by area, plus
 * the two outcome values; the abstract class only exposes constants.
 */
package valvirel.core.logging;

public abstract class Extensions
{
    // Common
    public static final String AGENT_NAME = "agentName";
    /**
     * Several keys are short forms, such as "act", "msg" and "dst", so writers must use these
     * constants rather than retyping the names.
     */
    public static final String ACTION = "act";
    public static final String MESSAGE = "msg";
    public static final String OUTCOME = "outcome";
    public static final String DATABASE_VENDOR = "databaseVendor";
    public static final String HOSTNAME = "hostname";
    public static final String DESTINATION = "dst";
    public static final String PATH = "path";
    public static final String LOCAL_PORT = "localPort";
    public static final String REMOTE_PORT = "remotePort";
    public static final String SUPPORTED_PROTOCOLS = "supportedProtocols";
    public static final String PAYLOAD = "payload";
    public static final String REASON = "reason";
    public static final String TAINT_DATA_DESCRIPTION = "taintData";
    public static final String BYTES_LIMIT = "bytesLimit";
    public static final String BYTES_READ = "bytesRead";
    public static final String LIMIT = "limit";
    public static final String METHOD_NAME = "methodName";

    // Infra
    static final String EVENT_TRIGGERED_TIME = "rt";
    static final String DEVICE_HOSTNAME = "dvchost";
    static final String PROCESS_ID = "procid";
    static final String NODE_ID = "nodeid";

    // SQL
    public static final String VALIDATION_RULE = "validationRule";
    public static final String VALUE = "value";

    // HTTP
    public static final String REDIRECT_LOCATION = "redirectLocation";

    // Network Lib
    public static final String LOCAL_IP_ADDRESS = "localIpAddress";
    public static final String LOCAL_NAME = "localName";
    public static final String SERVER_NAME = "serverName";

    /**
     * Values meant for the OUTCOME key; this abstract nested class holds only these two constants.
     */
    public abstract static class Outcome {
        public static final String SUCCESS = "success";
        public static final String FAILURE = "failure";
    }
}
