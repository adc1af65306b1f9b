/*
 * Decides whether a SQL query may run by passing it to a vendor-specific SQLSyntaxVerifier and
 * applying the exploit-mode SQLi rule to any tainted parameter the verifier reports. The rule is
 * looked up in the current SQLI_DATABASE rule set on each call, and when there is no rule, queries
 * pass. With vendor autodetection on, the verifier is chosen by the vendor cached for the
 * connection through cacheDatabaseProductName. That call must come first, or the query is let
 * through with a warning. Static maps shared by all instances hold prepared-statement queries and
 * connection vendors, while verifiers are cached per instance.
 */
package valvirel.core.jaf.sql;

import sylara.misc.BuildInfo;
import sylara.misc.LogCategory;
import sylara.misc.VMLog;
import sylara.unsafe.Inaccessible;

import java.util.Collections;
import java.util.EnumMap;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.cache.FixedSizeCache;
import valvirel.core.config.Flag;
import valvirel.core.jaf.Action;
import valvirel.core.jaf.RuleSet;
import valvirel.core.jaf.RuleType;
import valvirel.core.jaf.TaintSources;
import valvirel.core.logging.CefSeverity;
import valvirel.core.tainting.TaintBackend;

/**
 * Internal backend for ValviRel SQLi detection
 **/
@Inaccessible
public class SQLIBackend {

    /**
     * Filled by storeTaintedSQL and read by retrieveTaintedSQL, keyed by the statement object.
     */
    private static final WeakMapOfStatementQueries STATEMENT_TAINTED_QUERIES = new WeakMapOfStatementQueries();
    private static final WeakMapOfConnectionDatabaseVendors CONNECTION_PRODUCT_NAMES = new WeakMapOfConnectionDatabaseVendors();

    /**
     * Upper bound for the cache below, which holds connection URLs whose vendor is unknown.
     */
    private static final int MAX_URLS_IN_CACHE = 32;
    private static final FixedSizeCache<String> DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR = new FixedSizeCache<String>(MAX_URLS_IN_CACHE);

    private final static String EXPLOITS_DETECTION_MODE = SQLIDetectionMode.EXPLOITS.toString();
    private final static String ATTEMPTS_DETECTION_MODE = SQLIDetectionMode.ATTEMPTS.toString();
    private final static boolean DEBUG = BuildInfo.isDebugBuild();
    /**
     * Read once when the class loads; isWhiteListedPayload uses these substrings to excuse a
     * tainted parameter.
     */
    private final static String[] ALLOWED_SQLI_PAYLOAD_SEQUENCES = Flag.getArrayValue("com.obnonex.AllowSQLiPayloads");


    /**
     * Filled lazily by the private getSQLSyntaxVerifier. It belongs to one instance, and
     * getBackend builds a new instance on each call, so backends do not share this cache.
     */
    private EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>> verifiers = new EnumMap<DatabaseVendor, SQLSyntaxVerifier<?>>(DatabaseVendor.class);

    private final ArmrLogger armrLogger;

    public static SQLIBackend getBackend() {
        return new SQLIBackend(new ArmrLogger());
    }

    SQLIBackend(ArmrLogger armrLogger) {
        this.armrLogger = armrLogger;
    }

    private TaintedParamInfo verify(SQLSyntaxVerifier<?> verifier, String query, QueryType queryType, TaintSources taintSources) {
        if (verifier != null) {
            return verifier.verifyStatement(query, queryType, taintSources);
        }
        return null;
    }

    /**
     * Returns true when the query may run. The query passes without a check when there is no
     * exploit rule, when the rule lets a fully tainted query through, or when no verifier can be
     * picked. Otherwise a reported tainted parameter that is not whitelisted is logged, and the
     * rule's isAllowed answer is returned.
     */
    public boolean verify(QueryType queryType, String query, Object connection) {
        // check that a rule enabled the SQLI options
        final SQLIRule sqliRule = getSQLIRule(EXPLOITS_DETECTION_MODE);

        if (sqliRule == null) return true;

        if (sqliRule.isQueryProvidedEnabled() && TaintBackend.isFullyTainted(query)) {
            return true;
        }

        final SQLSyntaxVerifier sqlSyntaxVerifier = getSQLSyntaxVerifier(sqliRule, connection);

        if (sqlSyntaxVerifier == null) {
            // connection vendor is not set and there is no default verifier set for the rule
            // therefore, the connection cannot be verified.
            // we return "OK" for the moment
            VMLog.warn("It was not possible to verify the SQL query executed on the connection: " + connection);
            return true;
        }

        TaintedParamInfo info = verify(sqlSyntaxVerifier, query, queryType, sqliRule.getTaintSources());

        if (info != null && !isWhiteListedPayload(ALLOWED_SQLI_PAYLOAD_SEQUENCES, info.getTaintedParam())) {
            sqliRule.logExploitEvent(info, sqlSyntaxVerifier.getDatabaseVendor());
            return sqliRule.isAllowed();
        }

        return true;
    }

    /**
     * Matches each configured sequence as a substring: with {"OR 1=1"}, the parameter "x' OR
     * 1=1--" is whitelisted. An empty list never whitelists.
     */
    static boolean isWhiteListedPayload(String[] allowedSQLiPayloadSequences, String param) {
        if(allowedSQLiPayloadSequences.length == 0) return false;
        for (String whitelistConfig : allowedSQLiPayloadSequences) {
            if (param.contains(whitelistConfig)) {
                if (DEBUG) {
                    VMLog.debug(LogCategory.TAINT_SQL, "Payload whitelisted: " + param + "(whitelist: " + whitelistConfig + ")");
                }
                return true;
            }
        }

        return false;
    }

    public SQLIRule getSQLIRule(String detectionModeName) {
        // Returns null when no SQLI_DATABASE rule set is loaded or the set has no rule under that
        // mode name.
        final SQLIRuleSet jvcRuleSet = (SQLIRuleSet) RuleSet.getJvcRuleSet(RuleType.SQLI_DATABASE);
        if (jvcRuleSet != null) {
            return (SQLIRule) jvcRuleSet.getRule(detectionModeName);
        }
        return null;
    }

    public boolean isAttemptDetectionOn() {
        return getSQLIRule(ATTEMPTS_DETECTION_MODE) != null;
    }

    /**
     * True if either the exploit rule or the attempt rule uses DISCONNECT.
     */
    public boolean isDisconnectActionConfigured() {
        SQLIRule exploitRule = getSQLIRule(EXPLOITS_DETECTION_MODE);
        if (exploitRule != null && Action.DISCONNECT.equals(exploitRule.getAction())) {
            return true;
        }

        SQLIRule attemptRule = getSQLIRule(ATTEMPTS_DETECTION_MODE);
        if (attemptRule != null && Action.DISCONNECT.equals(attemptRule.getAction())) {
            return true;
        }

        return false;
    }

    public boolean isDatabaseVendorAutodetectionOn() {
        SQLIRule rule = getSQLIRule(EXPLOITS_DETECTION_MODE);
        return rule != null && rule.isDatabaseVendorAutodetectionOn();
    }

    public void handleSQLIAttempt(String queryIfAvailable, int tokenPosition) {
        // Confirms the attempt rule exists before calling logAttempt, which reads that rule
        // without a null check.
        if (queryIfAvailable != null && isAttemptDetectionOn()) {
            logAttempt(queryIfAvailable, tokenPosition);
        }
    }

    public void storeTaintedSQL(Object preparedStatement, String query) {
        STATEMENT_TAINTED_QUERIES.put(preparedStatement, query);
    }

    public String retrieveTaintedSQL(Object preparedStatement) {
        return STATEMENT_TAINTED_QUERIES.get(preparedStatement);
    }

    public void cacheDatabaseProductName(Object connection, DatabaseVendor vendor) {
        CONNECTION_PRODUCT_NAMES.put(connection, vendor);
    }

    private DatabaseVendor retrieveDatabaseVendor(Object connection) {
        return CONNECTION_PRODUCT_NAMES.get(connection);
    }

    public boolean isDatabaseVendorKnown(Object connection) {
        return retrieveDatabaseVendor(connection) != null;
    }

    public boolean cacheDBConnectionURL(String url) {
        // Synchronized on the cache itself because it is static and shared by every instance.
        synchronized (DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR) {
            return DATABASE_URLS_WITH_UNKNOWN_DATABASE_VENDOR.add(url);
        }
    }

    private void logAttempt(String queryIfAvailable, int tokenPosition) {
        getSQLIRule(ATTEMPTS_DETECTION_MODE).logAttemptEvent(queryIfAvailable, tokenPosition);
    }

    public void logUnknownDatabaseVendor(String dbTypeAttempt) {
        // Expects the exploit-mode rule to exist, because getArmrRule is called on it without a
        // null check.
        armrLogger.logRuleExecutionFailure(getSQLIRule(EXPLOITS_DETECTION_MODE).getArmrRule(), getUnknownDatabaseVendorLogMessage(dbTypeAttempt), CefSeverity.MEDIUM);
    }

    private String getUnknownDatabaseVendorLogMessage(String url) {
        // Backslash-escapes double quotes, so a"b becomes a\"b.
        return "Unsupported database type " + url.replace("\"", "\\\"");
    }

    public SQLSyntaxVerifier<?> getSQLSyntaxVerifier(SQLIRule sqliRule, Object connection) {
        // With autodetection on, a connection whose vendor was never cached yields null; otherwise
        // the rule's own verifier is used.
        return sqliRule.isDatabaseVendorAutodetectionOn() ? getSQLSyntaxVerifier(retrieveDatabaseVendor(connection)) : sqliRule.getSQLSyntaxVerifier();
    }

    private SQLSyntaxVerifier<?> getSQLSyntaxVerifier(DatabaseVendor vendor) {
        if (vendor == null) {
            return null;
        }

        SQLSyntaxVerifier sqlSyntaxVerifier = verifiers.get(vendor);

        if (sqlSyntaxVerifier == null) {
            // Built with an empty options map and stored, so later queries for that vendor reuse
            // it.
            sqlSyntaxVerifier = SQLSyntaxVerifier.SyntaxVerifierFactory.getSyntaxVerifier(vendor, Collections.emptyMap());
            verifiers.put(vendor, sqlSyntaxVerifier);
        }

        return sqlSyntaxVerifier;
    }
}
