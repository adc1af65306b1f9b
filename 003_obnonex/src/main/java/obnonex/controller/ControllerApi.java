/*
 * Supplies the Management Console's relative URL routes. The node id is appended as given, so id
 * 42 yields /api/nodes/42/status and /api/files/jvc.rules?nodeId=42.
 */
package obnonex.controller;

public abstract class ControllerApi {
    public static final String JVM_AGENT_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS Z";

    static String postRegisterNodeRoute() {
        return "/api/nodes";
    }

    static String putNodeStatusRoute(String nodeId) {
        return "/api/nodes/" + nodeId + "/status";
    }

    static String getJvcRulesRoute(String nodeId) {
        return "/api/files/jvc.rules?nodeId=" + nodeId;
    }

    @Deprecated
    public static String postSecurityEventsRoute() {
        return "/api/security-events";
    }

    @Deprecated
    public static String postSecurityEventsBatchRoute() {
        return "/api/security-events-batch";
    }
}
