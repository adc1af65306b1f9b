package valvirel.core.armr.http;

import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrRuleType;
import renlera.api.http.ArmrHttp;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.HashSet;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleStorage;
import valvirel.core.logging.CefEvent;
import valvirel.core.logging.CefEventLimits;
import valvirel.core.logging.CefLogUtils;
import valvirel.core.logging.CefSeverity;
import valvirel.core.utils.StringUtils;

/**
 * Class {@link CSRFRuleStorage} stores the CSRF Same Origin rules that validate
 * the origin and target headers during an http request.
 *
 */
@Inaccessible
public final class CSRFRuleStorage extends ArmrRuleStorage<ArmrHttp> {

    private static final LogCategory LOG_CATEGORY = LogCategory.CSRF;
    private static final boolean DEBUG_BUILD = BuildInfo.isDebugBuild();

    private final HashSet<String> uris = new HashSet<>();
    private final HashSet<String> hosts = new HashSet<>();
    private boolean hasAllowedHosts;
    private boolean validateAllUris;
    private ArmrHttp csrfHttpRule;

    /**
     * Constructor.
     *
     * @param logger {@link ArmrLogger} for reporting errors.
     */
    public CSRFRuleStorage(ArmrLogger logger) {
        super(logger);
    }

    @Override
    public boolean addRule(ArmrHttp csrfHttpRule) {
        // Only one CSRF rule is held. A second one is logged and rejected, and the first stays in
        // force.
        if (this.csrfHttpRule != null) {
            logger.logRuleLoadFailure(csrfHttpRule, "duplicate attempt to add an HTTP CSRF source " +
                "origin validation rule", CefSeverity.LOW);
            return false;
        }
        this.csrfHttpRule = csrfHttpRule;
        addUris(csrfHttpRule);
        addHosts(csrfHttpRule);
        if (DEBUG_BUILD) {
            VMLog.debug(LOG_CATEGORY, "Enabled CSRF Same Origin rule with action: " +
                        csrfHttpRule.getAction().getActionType());
        }
        return true;
    }

    private void addUris(ArmrHttp csrfHttpRule) {
        for (String uri : HttpArmrRuleReader.getUris(csrfHttpRule)) {
            // All URIs are stored lower case to allow for case insensitive matching.
            uris.add(StringUtils.trimCharacter(uri.toLowerCase(), '/'));
        }

        // An empty entry, which the reader returns when the rule lists no URIs, makes every URI
        // subject to validation.
        if (uris.contains("")) {
            validateAllUris = true;
        }
    }

    private void addHosts(ArmrHttp csrfHttpRule) {
        for (String host : HttpArmrRuleReader.getCSRFHosts(csrfHttpRule)) {
            // All hosts are stored lower case to allow for case insensitive matching.
            hosts.add(host.toLowerCase());
        }
        // Cached so that hasAllowedHosts does not have to inspect the set on each request.
        if (hosts.size() > 0) {
            hasAllowedHosts = true;
        }
    }

    /**
     * Method that checks if the target URI of the request should be validated.
     *
     * @param uri target URI of the request.
     * @return true if the URI should be validated, false if not.
     */
    public boolean shouldValidate(String uri) {
        if (validateAllUris) {
            return true;
        }

        // The request URI is normalized like the stored URIs (lower case, slashes trimmed), and
        // surrounding whitespace is also removed.
        String cleanupUri = StringUtils.trimCharacter(uri.toLowerCase().trim(), '/');
        return uris.contains(cleanupUri);
    }


    /**
     * Returns the internal set itself, so changes made by a caller alter this storage.
     */
    HashSet<String> getHosts() {
        return hosts;
    }

    /**
     * Method that check if the csrf rule specifies allowed host headers besides
     * the same host.
     *
     * @return <i>true</i> if there are allowed host. Or <i>false</i> if they are not
     */
    public boolean hasAllowedHosts() {
        return hasAllowedHosts;
    }

    /**
     * Method that checks if the action of the csrf rule is Allow/Detect or Protect.
     *
     * @return <i>true</i> if the csrf rule action is Allow/Detect. Or <i>false</i> if it is not
     */
    public boolean isAllowed() {
        // Requires a rule to have been added; any action other than PROTECT counts as allowed.
        return csrfHttpRule.getAction().getActionType() != ArmrActionType.PROTECT;
    }

    /**
     * Method that checks if the host header sent by the request is an allowed host
     * according to the rules.
     *
     * @param host host value of the request.
     * @return <i>true</i> if the host is an allowed host. Or <i>false</i> if it is not
     */
    public boolean isAllowedHost(String host) {
        // Exact match on the raw value first. Stored hosts are lower case, so a mixed-case header
        // only matches through the authority checks below.
        if (hosts.contains(host)) {
            return true;
        }

        String authority = authorityOf(host);
        if (hosts.contains(authority)) {
            return true;
        }

        // The port is only dropped when the last colon comes after any closing bracket.
        // "[::1]:8080" reduces to "[::1]", while "[::1]" alone is left whole. With no colon,
        // portStart is -1 and the test fails.
        int portStart = authority.lastIndexOf(':');
        if (portStart > authority.lastIndexOf(']') && hosts.contains(authority.substring(0, portStart))) {
            return true;
        }

        if (DEBUG_BUILD) {
            VMLog.debug(LOG_CATEGORY, "Host header not in allowed hosts=" + host);
        }
        return false;
    }

    private static String authorityOf(String value) {
        String authority = value.trim().toLowerCase();
        int schemeEnd = authority.indexOf("://");
        if (schemeEnd >= 0) {
            authority = authority.substring(schemeEnd + 3);
        }
        // The path is cut at the first slash, which leaves only host and optional port.
        int pathStart = authority.indexOf('/');
        if (pathStart >= 0) {
            authority = authority.substring(0, pathStart);
        }
        return authority;
    }

    /**
     * Method that logs the rule execution if the rule is configured to do so.
     *
     * @param reason reason reported in the event.
     * @param originHeaderValues array with all the values in the origin header.
     * @param targetHeaderValues array with all the values in the target header.
     */
    public void logEvent(String reason, String[] originHeaderValues, String[] targetHeaderValues) {
        // Requires an added rule. No event is built unless the rule is configured to log.
        if (ArmrRuleReader.shouldLog(csrfHttpRule)) {
            CefEvent event = logger.buildRuleExecutionEvent(csrfHttpRule, "CSRF Same Origin",
                    CefEventLimits.isAboveLimit(csrfHttpRule));
            event.addExtension("reason", reason);
            // A null header array omits that extension entirely.
            if (originHeaderValues != null) {
                event.addExtension("http-headers-origin",
                                    StringUtils.joinNoEmptyValues(originHeaderValues, ","));
            }
            if (targetHeaderValues != null) {
                event.addExtension("http-headers-target",
                                    StringUtils.joinNoEmptyValues(targetHeaderValues, ","));
            }
            CefLogUtils.writeHttpMetadataExtensions(event);
            event.commit();
        }
    }

    @Override
    public boolean isEmpty() {
        return csrfHttpRule == null;
    }

    @Override
    public ArmrRuleType getRuleType() {
        return ArmrRuleType.HTTP;
    }

    @Override
    public boolean commit() {
        return false;
    }

    @Override
    public void clear() {
        uris.clear();
        hosts.clear();
        hasAllowedHosts = false;
        validateAllUris = false;
        // Limits are cleared while the rule reference is still available; after it is nulled they
        // could no longer be reached.
        CefEventLimits.clear(csrfHttpRule);
        csrfHttpRule = null;
    }
}
