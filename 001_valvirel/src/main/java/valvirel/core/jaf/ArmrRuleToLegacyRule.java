/*
 * Turns ARMR rule objects for DNS, native libraries, processes, SQL, deserialization, file paths,
 * HTTP and sockets into legacy Rule lists, and adds them to the RuleSet stored at each RuleType's
 * ordinal in the caller's array. Each public transfer method picks the target set and calls a
 * private translate method. That method builds legacy parameter strings such as
 * "<vendor>;source=httprequest;ansiquotes=on" and hands them, with the action from
 * Action.fromArmrAction, to RuleFactory. Some unsupported configurations produce no rules: they
 * are either logged through the shared static logger or reported through BuiltInSelfTest.RULES2.
 * Unknown SQL sources and vendor options throw instead.
 */
package valvirel.core.jaf;

import renlera.api.ArmrBoolean;
import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrNamedValue;
import renlera.api.ArmrObject;
import renlera.api.ArmrString;
import renlera.api.core.ArmrActionAttribute;
import renlera.api.core.ArmrActionTarget;
import renlera.api.core.ArmrActionType;
import renlera.api.core.ArmrActionWithAttribute;
import renlera.api.core.ArmrDataInputsRule;
import renlera.api.core.ArmrNamedValueIterator;
import renlera.api.core.ArmrRule;
import renlera.api.dns.ArmrDns;
import renlera.api.filesystem.ArmrFileSystem;
import renlera.api.http.ArmrCsrf;
import renlera.api.http.ArmrHttp;
import renlera.api.http.ArmrXss;
import renlera.api.library.ArmrLibrary;
import renlera.api.marshal.ArmrMarshal;
import renlera.api.process.ArmrProcess;
import renlera.api.socket.ArmrSocket;
import renlera.api.socket.ArmrSocketType;
import renlera.api.sql.ArmrInput;
import renlera.api.sql.ArmrSql;
import renlera.impl.interpreter.ArmrInterpreterUtils;
import renlera.utils.NetworkValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvirel.core.armr.ArmrLogger;
import valvirel.core.config.BuiltInSelfTest;
import valvirel.core.jaf.csrf.ConfigType;
import valvirel.core.jaf.dns.DNSLookupRuleSet;
import valvirel.core.jaf.parser.ParsingUtilities;
import valvirel.core.jaf.redirect.RedirectRule;
import valvirel.core.jaf.search.NativeRuleTree;
import valvirel.core.logging.CefSeverity;

/**
 * Holds only static members; its one piece of state is the logger shared by the DNS and socket
 * paths.
 */
public class ArmrRuleToLegacyRule {
    /**
     * Lowercased enum names, so an ACCEPT constant compares equal to an ARMR operation named
     * "accept"; the socket dispatch depends on this casing.
     */
    private static final String NETWORK_SUBCATEGORY_ACCEPT_ARMR_OPERATION = SubCategory.ACCEPT.name().toLowerCase();
    private static final String NETWORK_SUBCATEGORY_BIND_ARMR_OPERATION = SubCategory.BIND.name().toLowerCase();
    private static final String NETWORK_SUBCATEGORY_CONNECT_ARMR_OPERATION = SubCategory.CONNECT.name().toLowerCase();
    /**
     * Receives the link failures for IPv6 targets, unsupported socket shapes and TLS setups that
     * are not wildcard-only, each at LOW severity.
     */
    private static final ArmrLogger SECURITY_LOGGER = new ArmrLogger();

    /**
     * The array must be indexed by RuleType ordinal and be long enough for every type used here;
     * callers also cast the result, so each slot must hold the subclass they expect.
     */
    private static RuleSet getRuleSet(RuleSet[] ruleSets, RuleType ruleType) {
        return ruleSets[ruleType.ordinal()];
    }

    /**
     * The return value lets the caller know whether anything was linked: an IPv6 lookup target
     * yields an empty list and so false.
     */
    public static boolean transfer(ArmrDns armrDns, RuleSet[] ruleSets) throws InvalidRuleException {
        DNSLookupRuleSet dnsLookupRuleSet = (DNSLookupRuleSet)getRuleSet(ruleSets, RuleType.NETWORK_DNS);
        List<Rule> dnsLookupRules = translate(armrDns);
        dnsLookupRuleSet.addAll(dnsLookupRules);
        return !dnsLookupRules.isEmpty();
    }

    private static List<Rule> translate(ArmrDns armrRule) throws InvalidRuleException {
        if (armrRule.onAllTargets().toBoolean()) {
            // "*" matches every lookup target
            return RuleFactory.generateRulesFromParameter(RuleType.NETWORK_DNS, "*", Action.fromArmrAction(armrRule.getAction()), armrRule);
        } else {
            String lookupTarget = armrRule.getLookupTarget().toString();
            // A colon marks an IPv6 literal; the rule is logged and an empty list returned, so the
            // caller adds nothing and transfer reports false.
            if (lookupTarget.contains(":")) {
                SECURITY_LOGGER.logRuleLinkFailure(armrRule, "IPv6 addresses are not supported yet in ARMR dns rules", CefSeverity.LOW);
                return Collections.emptyList();
            } else {
                return RuleFactory.generateRulesFromParameter(RuleType.NETWORK_DNS, lookupTarget, Action.fromArmrAction(armrRule.getAction()), armrRule);
            }
        }
    }

    public static void transfer(ArmrLibrary armrRule, RuleSet[] ruleSets) throws InvalidRuleException {
        // The FILE_NATIVE slot has to be a NativeRuleTree, otherwise this cast throws
        // ClassCastException.
        NativeRuleTree nativeRuleTree = (NativeRuleTree)getRuleSet(ruleSets, RuleType.FILE_NATIVE);
        nativeRuleTree.addAll(translate(armrRule));
    }

    private static List<Rule> translate(ArmrLibrary armrRule) throws InvalidRuleException {
        List<String> libraries = new ArrayList<>();
        // Each listed library becomes one parameter string, so RuleFactory receives one entry per
        // library, all sharing the rule's action.
        for (ArmrObject lib : armrRule.getLibraryList().getArmrObjects()) {
            libraries.add(lib.toString());
        }
        return RuleFactory.generateRulesFromParameters(RuleType.FILE_NATIVE, libraries, Action.fromArmrAction(armrRule.getAction()), armrRule);
    }

    public static void transfer(ArmrProcess armrRule, RuleSet[] ruleSets) throws InvalidRuleException {
        getRuleSet(ruleSets, RuleType.FILE_EXEC).addAll(translate(armrRule));
    }

    private static List<Rule> translate(ArmrProcess armrRule) throws InvalidRuleException {
        List<String> processes = new ArrayList<>();
        // As with libraries, each process entry's string form is one FILE_EXEC parameter.
        for (ArmrObject process : armrRule.getProcessList().getArmrObjects()) {
            processes.add(process.toString());
        }
        return RuleFactory.generateRulesFromParameters(RuleType.FILE_EXEC, processes, Action.fromArmrAction(armrRule.getAction()), armrRule);
    }

    public static void transfer(ArmrSql armrRule, RuleSet[] ruleSets) throws InvalidRuleException {
        getRuleSet(ruleSets, RuleType.SQLI_DATABASE).addAll(translate(armrRule));
    }
    
    /**
     * Builds a shared prefix of vendor name, sources and vendor options, then adds at most two
     * parameters. Example: vendor V, inputs http and database, option ansi-quotes gives
     * "V;source=httprequest,database;ansiquotes=on". If both flags are off, an empty list goes to
     * RuleFactory.
     */
    private static List<Rule> translate(ArmrSql armrRule) throws InvalidRuleException {
        List<String> sqlRules = new ArrayList<>();
        StringBuilder incompleteRule = new StringBuilder(armrRule.getVendor().getName().toString());
        appendRuleSourcesToLegacyParameter(armrRule, incompleteRule);
        appendSqlRuleVendorOptionsToLegacyParameter(armrRule, incompleteRule);

        if (armrRule.getSqlInjectionType().onSuccessfulAttempt().toBoolean()) {
            // Copies the prefix so the permit option does not leak into the DetectionMode=attempts
            // parameter built from the same prefix below.
            StringBuilder ruleParameter = new StringBuilder(incompleteRule);
            appendSqlRuleInjectionConfiguration(armrRule, ruleParameter);
            sqlRules.add(ruleParameter.toString());
        }
        // One action is computed here and passed for the whole sqlRules list. When failed attempts
        // are enabled and the action type is PROTECT, it becomes DISCONNECT for every parameter in
        // that list.
        Action action = Action.fromArmrAction(armrRule.getAction());
        if (armrRule.getSqlInjectionType().onFailedAttempt().toBoolean()) {
            if (ArmrActionType.PROTECT.equals(armrRule.getAction().getActionType())) {
                action = Action.DISCONNECT;
            }

            // With no vendor options the prefix ends in the sources section, so ";" opens a new
            // section. Otherwise "," joins the options section:
            // "V;source=httprequest;ansiquotes=on,DetectionMode=attempts".
            sqlRules.add(new StringBuilder(incompleteRule).append(armrRule.getVendor().getOptions().isEmpty() ? ";" : ",").append("DetectionMode=attempts").toString());
        }
        return RuleFactory.generateRulesFromParameters(RuleType.SQLI_DATABASE, sqlRules, action, armrRule);
    }

    private static void appendSqlRuleInjectionConfiguration(ArmrSql armrRule, StringBuilder ruleParameter) {
        ArmrNamedValueIterator configurationIterator = armrRule.getSqlInjectionType().getConfigurationIterator();
        // Compares by identity against ArmrBoolean.TRUE. The loop returns at the first
        // permit=query-provided pair, so the option is appended at most once, with the same ;/,
        // choice as the attempts parameter.
        while (ArmrBoolean.TRUE == configurationIterator.hasNext()) {
            ArmrNamedValue armrNamedConfiguration = configurationIterator.next();
            if ("permit".equals(armrNamedConfiguration.getName().toString())
                    && "query-provided".equals(armrNamedConfiguration.getArmrObject().toString())) {
                ruleParameter.append(armrRule.getVendor().getOptions().isEmpty() ? ";" : ",").append("permit=query-provided");
                return;
            }
        }
    }

    /**
     * Shared by the SQL, path traversal, open redirect and XSS paths. The first input is prefixed
     * ";source=" and later ones ",": inputs http and deserialization give
     * ";source=httprequest,deserialization". With no inputs nothing is appended. Each element is
     * cast to ArmrInput.
     */
    private static void appendRuleSourcesToLegacyParameter(ArmrDataInputsRule armrRule, StringBuilder ruleParameter) throws InvalidRuleException {
        String separator = ";source=";
        for(ArmrObject input : armrRule.getDataInputs().getArmrObjects()) {
            ArmrInput armrInput = (ArmrInput)input;
            String dataSource = armrToLegacySourceMapping(armrInput.toString());
            ruleParameter.append(separator).append(dataSource);
            separator = ",";
        }
    }

    /**
     * Only "http" is renamed; "database" and "deserialization" keep their names. Any other source
     * throws and aborts translation of the whole rule, so no partial rule list is added.
     */
    private static String armrToLegacySourceMapping(String armrSource) throws InvalidRuleException {
        if ("http".equals(armrSource)) {
            return "httprequest";
        }

        if ("database".equals(armrSource)) {
            return "database";
        }

        if ("deserialization".equals(armrSource)) {
            return "deserialization";
        }

        throw new InvalidRuleException("invalid armr source: " + armrSource + " specified for sql rule parameter");
    }

    /**
     * Options follow the sources: the first gets ";", later ones ",", e.g.
     * ";ansiquotes=on,nobackslashescapes=on". No options append nothing, which is what the ;/,
     * checks in translate rely on.
     */
    private static void appendSqlRuleVendorOptionsToLegacyParameter(ArmrSql armrRule, StringBuilder ruleParameter) throws InvalidRuleException {
        String separator = ";";
        for (ArmrObject option: armrRule.getVendor().getOptions().getArmrObjects()) {
            String vendorParameter = armrToLegacyVendorParameterMapping(option.toString(), armrRule);
            ruleParameter.append(separator).append(vendorParameter);
            separator = ",";
        }
    }

    private static String armrToLegacyVendorParameterMapping(String armrVendorOption, ArmrRule armrRule) throws InvalidRuleException {
        if ("ansi-quotes".equals(armrVendorOption)) {
            return "ansiquotes=on";
        }

        if ("no-backslash-escapes".equals(armrVendorOption)) {
            return "nobackslashescapes=on";
        }

        // Unknown options throw an InvalidArmrRuleException carrying the ARMR rule itself, unlike
        // the source mapping, which throws a plain InvalidRuleException with only a message.
        throw new InvalidArmrRuleException(armrRule, "invalid armr vendor option: " + armrVendorOption + " specified for sql rule");
    }

    public static void transfer(ArmrMarshal marshal, RuleSet[] ruleSets) throws InvalidRuleException {
        // Depends on ArmrConstant equality, since a fresh constant is compared with the list
        // contents.
        if (!marshal.getArmrDeserializeTypes().contains(new ArmrConstant("java"))) {
            return; // only java deserialization is supported
        }

        getRuleSet(ruleSets, RuleType.DESERIAL_HARDEN).addAll(translate(marshal));
    }

    /**
     * Remote code execution maps to "system" and denial of service to "dos". Either, both or
     * neither may be present, so zero to two DESERIAL_HARDEN parameters result. The flags are
     * compared by identity with ArmrBoolean.TRUE.
     */
    private static List<Rule> translate(ArmrMarshal armrRule) throws InvalidRuleException {
        List<String> deserialParameters = new ArrayList<>();

        if (armrRule.onRemoteCodeExecution() == ArmrBoolean.TRUE) {
            deserialParameters.add("system");
        }

        if (armrRule.onDenialOfService() == ArmrBoolean.TRUE) {
            deserialParameters.add("dos");
        }

        return RuleFactory.generateRulesFromParameters(RuleType.DESERIAL_HARDEN, deserialParameters, Action.fromArmrAction(armrRule.getAction()), armrRule);
    }

    public static void transferPathTraversal(ArmrFileSystem armrRule, RuleSet[] ruleSets) throws InvalidRuleException {
        getRuleSet(ruleSets, RuleType.PATH_TRAVERSAL).addAll(translatePathTraversal(armrRule));
    }

    private static List<Rule> translatePathTraversal(ArmrFileSystem armrRule) throws InvalidRuleException {
        List<String> pathTraversalParameters = new ArrayList<>();
        StringBuilder currentParameter = new StringBuilder();
        // Sources are appended before the flags are checked, so an invalid source throws even when
        // neither flag is set.
        appendRuleSourcesToLegacyParameter(armrRule, currentParameter);
        if (armrRule.onPathTraversalAbsolute() == ArmrBoolean.TRUE) {
            // Both kinds share the same source suffix: with an http input and both flags on, the
            // parameters are "absolute;source=httprequest" and "relative;source=httprequest".
            pathTraversalParameters.add("absolute" + currentParameter.toString());
        }

        if (armrRule.onPathTraversalRelative() == ArmrBoolean.TRUE) {
            pathTraversalParameters.add("relative" + currentParameter.toString());
        }
        return RuleFactory.generateRulesFromParameters(RuleType.PATH_TRAVERSAL, pathTraversalParameters, Action.fromArmrAction(armrRule.getAction()), armrRule);
    }

    public static void transferOpenRedirect(ArmrHttp armrHttp, RuleSet[] ruleSets) throws InvalidRuleException {
        getRuleSet(ruleSets, RuleType.REDIRECT_SERVLET).addAll(translateOpenRedirect(armrHttp));
    }

    private static void appendOpenRedirectOptionsToLegacyParameter(ArmrHttp armrHttp, StringBuilder options) {
        ArmrList configMap = armrHttp.getOpenRedirectConfiguration().getConfigMap();
        // An empty config map means no options, so the parameter keeps only the default and the
        // sources.
        if (configMap.isEmpty()) {
            return;
        }
        // String.valueOf turns a missing entry into "null", which never equals "subdomains", so an
        // absent exclude key simply adds nothing.
        if ("subdomains".equals(String.valueOf(ArmrInterpreterUtils.findArmrNamedValue(new ArmrConstant("exclude"), configMap)))) {
            options.append(";exclude=subdomains");
        }
    }

    private static List<Rule> translateOpenRedirect(ArmrHttp armrHttp) throws InvalidRuleException {
        // Order matters to the legacy parser: default parameter first, then ";exclude=subdomains"
        // if set, then the ";source=" list, e.g. D + ";exclude=subdomains;source=httprequest".
        StringBuilder parameter = new StringBuilder(RedirectRule.getRuleDefaultParameter());
        appendOpenRedirectOptionsToLegacyParameter(armrHttp, parameter);
        appendRuleSourcesToLegacyParameter(armrHttp, parameter);
        return RuleFactory.generateRulesFromParameter(RuleType.REDIRECT_SERVLET, parameter.toString(), Action.fromArmrAction(armrHttp.getAction()), armrHttp);
    }

    public static void transferAuthenticate(ArmrHttp armrHttp, RuleSet[] ruleSets) throws InvalidRuleException {
        getRuleSet(ruleSets, RuleType.SESSION_PROTECT).addAll(translateAuthenticate(armrHttp));
    }

    private static List<Rule> translateAuthenticate(ArmrHttp armrHttp) throws InvalidRuleException {
        // Authentication always maps to the single fixed parameter "regenerateSID" in the
        // SESSION_PROTECT set.
        return RuleFactory.generateRulesFromParameter(RuleType.SESSION_PROTECT, "regenerateSID", Action.fromArmrAction(armrHttp.getAction()), armrHttp);
    }

    public static void transferSetHeaders(ArmrHttp armrHttp, RuleSet[] ruleSets) throws InvalidRuleException {
        getRuleSet(ruleSets, RuleType.HEADER_SERVLET).addAll(translateSetHeaders(armrHttp));
    }

    private static List<Rule> translateSetHeaders(ArmrHttp armrHttp) throws InvalidRuleException {
        List<String> headerParameters = new ArrayList<>();
        // Assumes the action carries a target and attribute; an action of another class throws
        // ClassCastException here.
        ArmrActionWithAttribute setHeaderAction = (ArmrActionWithAttribute)armrHttp.getAction();

        // Only a SET_HEADER attribute on the HTTP response target is translated. Anything else
        // reports through the self-test hook if it is enabled and adds no rules.
        if (!ArmrActionTarget.HTTP_RESPONSE.equals(setHeaderAction.getTarget()) || !ArmrActionAttribute.SET_HEADER.equals(setHeaderAction.getAttribute())) {
            BuiltInSelfTest.RULES2.failIfEnabled("Unable to translate ArmrHttp rule to SetHeaders which is not for HTTP response");
            return Collections.emptyList();
        }

        // Each config entry becomes "name=value": an entry named H with value v gives "H=v", one
        // HEADER_SERVLET parameter per entry. Each entry must be an ArmrNamedValue.
        for (ArmrObject keyValue : setHeaderAction.getConfigMap().getArmrObjects()) {
            ArmrNamedValue headerKeyValue = (ArmrNamedValue)keyValue;
            StringBuilder parameter = new StringBuilder(headerKeyValue.getName().toString());
            parameter.append("=").append(headerKeyValue.getArmrObject().toString());
            headerParameters.add(parameter.toString());
        }
        return RuleFactory.generateRulesFromParameters(RuleType.HEADER_SERVLET, headerParameters, Action.fromArmrAction(armrHttp.getAction()), armrHttp);
    }

    public static void transferXss(ArmrHttp armrHttp, RuleSet[] ruleSets) throws InvalidRuleException {
        getRuleSet(ruleSets, RuleType.XSS_HTML).addAll(translateXss(armrHttp));
    }

    private static List<Rule> translateXss(ArmrHttp armrHttp) throws InvalidRuleException {
        List<String> xssParameters = new ArrayList<>();
        ArmrList uriValues = armrHttp.getUriValues();

        // With no URI values a single "*" pattern covers all URIs. Otherwise one parameter is
        // built per pattern, each with the same source and option suffix, e.g.
        // "*;source=httprequest;safeinjectionenabled=false".
        if (uriValues.isEmpty()) {
            StringBuilder ruleParameter = new StringBuilder("*");
            appendRuleSourcesToLegacyParameter(armrHttp, ruleParameter);
            appendXssOptionsToLegacyParameter(armrHttp.getXssConfiguration(), ruleParameter);
            xssParameters.add(ruleParameter.toString());
        } else {
            for (ArmrObject uriMatchingPattern : uriValues.getArmrObjects()) {
                StringBuilder ruleParameter = new StringBuilder(uriMatchingPattern.toString());
                appendRuleSourcesToLegacyParameter(armrHttp, ruleParameter);
                appendXssOptionsToLegacyParameter(armrHttp.getXssConfiguration(), ruleParameter);
                xssParameters.add(ruleParameter.toString());
            }
        }

        return RuleFactory.generateRulesFromParameters(RuleType.XSS_HTML, xssParameters, Action.fromArmrAction(armrHttp.getAction()), armrHttp);
    }

    /**
     * Only policy=strict has an effect, appending ";safeinjectionenabled=false". The loop returns
     * at the first match, so it is never appended twice, and other entries are ignored.
     */
    private static void appendXssOptionsToLegacyParameter(ArmrXss armrRule, StringBuilder ruleParameter) {
        for (ArmrObject option: armrRule.getConfigMap().getArmrObjects()) {
            ArmrNamedValue operationParameter = (ArmrNamedValue)option;
            if ("policy".equals(operationParameter.getName().toString()) && "strict".equals(operationParameter.getArmrObject().toString())) {
                ruleParameter.append(';').append("safeinjectionenabled").append('=').append(Boolean.FALSE.toString());
                return;
            }
        }
    }

    /**
     * synchronized-tokens adds one CSRF_STP rule with an empty parameter plus the option rules in
     * CSRF_CONFIG. same-origin is accepted silently with nothing added, and any other algorithm
     * goes to the self-test hook.
     */
    public static void transferCsrf(ArmrHttp armrHttp, RuleSet[] ruleSets) throws InvalidRuleException {
        String algorithm = armrHttp.getCsrfConfiguration().getAlgorithm().toString();
        if ("synchronized-tokens".equals(algorithm)) {
            List<Rule> csrfRules = RuleFactory.generateRulesFromParameter(RuleType.CSRF_STP, "", Action.fromArmrAction(armrHttp.getAction()), armrHttp);
            getRuleSet(ruleSets, RuleType.CSRF_STP).addAll(csrfRules);
            getRuleSet(ruleSets, RuleType.CSRF_CONFIG).addAll(translateCsrfConfiguration(armrHttp, armrHttp.getCsrfConfiguration()));
        } else if (!"same-origin".equals(algorithm)) {
            BuiltInSelfTest.RULES2.failIfEnabled("Unable to translate ArmrHttp rule CSRF which is not synchronized-tokens and not same-origin");
        }
    }

    /**
     * Each recognized option becomes one "KEY=value" parameter, with KEY from the ConfigType
     * constant's string form. Unrecognized names and token-type values are reported to the
     * self-test hook and skipped. The rules are generated with a null action, since they carry
     * settings rather than a response.
     */
    private static List<Rule> translateCsrfConfiguration(ArmrHttp armrHttp, ArmrCsrf armrRule) throws InvalidRuleException {
        List<String> csrfOptionsParameter = new ArrayList<>();
        for (ArmrObject option: armrRule.getConfigMap().getArmrObjects()) {
            ArmrNamedValue operationParameter = (ArmrNamedValue)option;

            if ("exclude".equals(operationParameter.getName().toString())) {
                ArmrList whitelistValue = (ArmrList)operationParameter.getArmrObject();
                // An empty exclude list adds no whitelist parameter at all, whereas an empty
                // method list below still yields "KEY=" with no values.
                if (!whitelistValue.isEmpty()) {
                    StringBuilder whitelistLegacyParameter = new StringBuilder(ConfigType.WHITELIST.toString()).append('=');
                    String separator = "";
                    for (ArmrObject url : whitelistValue.getArmrObjects()) {
                        String urlExclusionPattern = armrRuleWildcardToLegacyWildcard(url.toString());
                        whitelistLegacyParameter.append(separator).append(urlExclusionPattern);
                        separator = ",";
                    }
                    csrfOptionsParameter.add(whitelistLegacyParameter.toString());
                }
            } else if ("method".equals(operationParameter.getName().toString())) {
                StringBuilder methodsLegacyParameter = new StringBuilder(ConfigType.METHODS.toString()).append('=');
                ArmrList methodsValue = (ArmrList)operationParameter.getArmrObject();
                String separator = "";
                for (ArmrObject method : methodsValue.getArmrObjects()) {
                    methodsLegacyParameter.append(separator).append(method.toString());
                    separator = ",";
                }
                csrfOptionsParameter.add(methodsLegacyParameter.toString());
            } else if ("token-type".equals(operationParameter.getName().toString())) {
                StringBuilder singleTokenLegacyParameter = new StringBuilder(ConfigType.SINGLE_TOKEN.toString()).append('=');
                String singleTokenValue = operationParameter.getArmrObject().toString();

                // shared means one token, so SINGLE_TOKEN=true; unique gives false. Any other
                // value skips the option via continue, so no half-built parameter is added.
                if ("shared".equals(singleTokenValue)) {
                    singleTokenLegacyParameter.append(Boolean.TRUE.toString());
                } else if ("unique".equals(singleTokenValue)) {
                    singleTokenLegacyParameter.append(Boolean.FALSE.toString());
                } else {
                    BuiltInSelfTest.RULES2.failIfEnabled("Unable to translate ArmrHttp rule CSRF option token-type: " + singleTokenValue);
                    continue;
                }
                csrfOptionsParameter.add(singleTokenLegacyParameter.toString());
            } else if ("token-name".equals(operationParameter.getName().toString())) {
                csrfOptionsParameter.add(ConfigType.CSRF_TOKEN_NAME.toString() + "=" + operationParameter.getArmrObject().toString());
            } else if ("ajax".equals(operationParameter.getName().toString())) {
                StringBuilder validateAjaxRequestLegacyParameter = new StringBuilder(ConfigType.VALIDATE_X_REQUESTED_WITH_HEADER.toString()).append('=');
                // Only the exact value "no-validate" turns validation off; every other value,
                // including unexpected ones, yields true.
                validateAjaxRequestLegacyParameter.append("no-validate".equals(operationParameter.getArmrObject().toString()) ? Boolean.FALSE.toString() : Boolean.TRUE.toString());
                csrfOptionsParameter.add(validateAjaxRequestLegacyParameter.toString());
            } else {
                BuiltInSelfTest.RULES2.failIfEnabled("Unable to translate ArmrHttp rule CSRF option: " + operationParameter);
            }
        }
        return RuleFactory.generateRulesFromParameters(RuleType.CSRF_CONFIG, csrfOptionsParameter, null, armrHttp);
    }

    private static String armrRuleWildcardToLegacyWildcard(String wildcard) {
        // A null pattern passes through as null instead of failing on replace.
        if (wildcard == null) {
            return null;
        }

        return wildcard.replace('*', '^'); // legacy rules use ^ as the wildcard character
    }

    /**
     * Returns true only when rules were added. When a bind rule names both client and server
     * sockets, the client rules are added before the server branch replaces the result, so the
     * return value tells of the NETWORK_SERVERBIND rules.
     */
    public static boolean transfer(ArmrSocket armrSocket, RuleSet[] ruleSets) throws InvalidRuleException {
        // Dispatches on operation name and socket side. accept needs a server socket; with a
        // CONNECTION-target attribute it becomes a TLS rule, without an attribute a plain
        // NETWORK_ACCEPT rule. bind can cover client, server or both. connect needs a client
        // socket.
        String operation = armrSocket.getSocketOperation().getOperationName().toString();

        RuleType ruleType = null;
        List<Rule> socketRules = Collections.emptyList();

        if (NETWORK_SUBCATEGORY_ACCEPT_ARMR_OPERATION.equals(operation) && armrSocket.getSocketOperation().onServerSocket().toBoolean()) {
            // Action with a CONNECTION target: SECURE selects NETWORK_TCPTOSSL and UPGRADE_TLS
            // selects NETWORK_TLSUPGRADE. Any other target or attribute leaves ruleType null, so
            // the rule is logged as unsupported.
            if (armrSocket.getAction() instanceof ArmrActionWithAttribute) {
                ArmrActionWithAttribute socketActionWithAttribute = (ArmrActionWithAttribute) armrSocket.getAction();
                if (ArmrActionTarget.CONNECTION.equals(socketActionWithAttribute.getTarget())) {
                    ArmrActionAttribute actionAttribute = socketActionWithAttribute.getAttribute();
                    if (ArmrActionAttribute.SECURE.equals(actionAttribute)) {
                        ruleType = RuleType.NETWORK_TCPTOSSL;
                        socketRules = translateSocketConnection(armrSocket, RuleType.NETWORK_TCPTOSSL);
                    }

                    if (ArmrActionAttribute.UPGRADE_TLS.equals(actionAttribute)) {
                        ruleType = RuleType.NETWORK_TLSUPGRADE;
                        socketRules = translateSocketConnection(armrSocket, RuleType.NETWORK_TLSUPGRADE);
                    }
                }
            } else {
                ruleType = RuleType.NETWORK_ACCEPT;
                socketRules = translate(armrSocket, ArmrSocketType.SERVER, RuleType.NETWORK_ACCEPT);
            }
        } else if (NETWORK_SUBCATEGORY_BIND_ARMR_OPERATION.equals(operation)) {
            if (armrSocket.getSocketOperation().onClientSocket().toBoolean()) {
                ruleType = RuleType.NETWORK_BIND;
                socketRules = translate(armrSocket, ArmrSocketType.CLIENT, RuleType.NETWORK_BIND);
            }
            if (armrSocket.getSocketOperation().onServerSocket().toBoolean()) {
                // socketRules is still the empty list here when no client socket was named, so
                // this adds nothing in that case; for both sides the client rules go in now
                // because the next line replaces them.
                getRuleSet(ruleSets, RuleType.NETWORK_BIND).addAll(socketRules);
                ruleType = RuleType.NETWORK_SERVERBIND;
                socketRules = translate(armrSocket, ArmrSocketType.SERVER, RuleType.NETWORK_SERVERBIND);
            }
        } else if (NETWORK_SUBCATEGORY_CONNECT_ARMR_OPERATION.equals(operation) && armrSocket.getSocketOperation().onClientSocket().toBoolean()) {
            ruleType = RuleType.NETWORK_CONNECT;
            socketRules = translate(armrSocket, ArmrSocketType.CLIENT, RuleType.NETWORK_CONNECT);
        }

        // A null ruleType means no branch matched and is logged here. An empty list with a known
        // type returns false without a new log entry, since the IPv6 and TLS cases have already
        // logged their own reason.
        if (ruleType == null) {
            SECURITY_LOGGER.logRuleLinkFailure(armrSocket, "socket rule configuration not supported", CefSeverity.LOW);
        } else if (!socketRules.isEmpty()) {
            getRuleSet(ruleSets, ruleType).addAll(socketRules);
            return true;
        }
        return false;
    }

    /**
     * Translates an armr socket rule into legacy socket rules of the given type.
     *
     * @param armrRule the armr socket rule
     * @param armrSocketType the type of socket in the armr socket rule
     * @param ruleType the legacy rule type to generate
     * @return a legacy socket rule
     * @throws InvalidRuleException
     */
    private static List<Rule> translate(ArmrSocket armrRule, ArmrSocketType armrSocketType, RuleType ruleType) throws InvalidRuleException {
        // The address:port string is built and parsed first; each resulting parameter then becomes
        // a rule carrying the socket rule's action.
        return RuleFactory.generateRulesFromParameters(ruleType, translateArmrNetworkAddressToLegacy(armrRule, armrSocketType, ruleType), Action.fromArmrAction(armrRule.getAction()), armrRule);
    }

    /**
     * generate the address and port parts of a legacy socket rule. Generates the wildcard port "*"
     * when the from port is 0, and a port range when the from and to ports differ.
     *
     * @param armrRule the armr socket configuration to translate into legacy parameters
     * @param armrSocketType the armr socket type specified in the rule configuration
     * @param ruleType the legacy rule type used to parse the parameter
     * @return the list of address port parameters for legacy socket rule
     */
    private static List<String> translateArmrNetworkAddressToLegacy(ArmrSocket armrRule, ArmrSocketType armrSocketType, RuleType ruleType) throws InvalidRuleException {
        String targetIp = armrRule.getSocketOperation().getTargetIpAddress(armrSocketType).toString();
        // A colon marks an IPv6 address; it is logged and yields no parameters, so the caller sees
        // an empty rule list.
        if (targetIp.contains(":")) {
            SECURITY_LOGGER.logRuleLinkFailure(armrRule, "IPv6 addresses are not supported yet in ARMR socket rules", CefSeverity.LOW);
            return Collections.emptyList();
        } else {
            StringBuilder legacyAddressPortPart = new StringBuilder(NetworkValidationUtils.IPV4_WILDCARD.toString().equals(targetIp)?"*":targetIp);
            legacyAddressPortPart.append(':');
            String operationTargetFromPort = armrRule.getSocketOperation().getTargetFromPort(armrSocketType).toString();
            String operationTargetToPort = armrRule.getSocketOperation().getTargetToPort(armrSocketType).toString();
            if ("0".equals(operationTargetFromPort)) {
                legacyAddressPortPart.append("*");
            } else {
                legacyAddressPortPart.append(operationTargetFromPort);
                if (!operationTargetFromPort.equals(operationTargetToPort)) {
                    legacyAddressPortPart.append('-').append(operationTargetToPort);
                }
            }
            // The parser for the rule type turns the assembled address and port string into the
            // parameter list handed to RuleFactory.
            return ParsingUtilities.parseParameter(legacyAddressPortPart.toString(), ruleType);
        }
    }

    /**
     * TLS rules are created only for the wildcard server address with both ports 0. The parameter
     * is "server;sourceport=" plus the to-port, which in that case converts to 0. Any narrower
     * address or port is logged and yields no rules, so transfer returns false.
     */
    private static List<Rule> translateSocketConnection(ArmrSocket armrRule, RuleType type) throws InvalidRuleException {
        ArmrString targetIpAddress = armrRule.getSocketOperation().getTargetIpAddress(ArmrSocketType.SERVER);
        int targetFromPort = armrRule.getSocketOperation().getTargetFromPort(ArmrSocketType.SERVER).toInt();
        int targetToPort = armrRule.getSocketOperation().getTargetToPort(ArmrSocketType.SERVER).toInt();

        // Unlike the address check above, this compares the ArmrString object itself with the
        // wildcard constant rather than its string form.
        if (NetworkValidationUtils.IPV4_WILDCARD.equals(targetIpAddress) && targetFromPort == 0 && targetToPort == 0) {
            return RuleFactory.generateRulesFromParameter(type, "server;sourceport=" + armrRule.getSocketOperation().getTargetToPort(ArmrSocketType.SERVER), Action.fromArmrAction(armrRule.getAction()), armrRule);
        }
        SECURITY_LOGGER.logRuleLinkFailure(armrRule, "TLS upgrade feature can only be enabled for all sockets", CefSeverity.LOW);
        return Collections.emptyList();
    }
}
