package valvirel.core.armr.http;

import renlera.api.ArmrList;
import renlera.api.core.ArmrActionType;
import renlera.api.http.ArmrHttp;
import renlera.impl.constants.ArmrHttpConstants;
import renlera.impl.interpreter.ArmrInterpreterUtils;

import valvirel.core.armr.ArmrRuleReader;

/**
 * This class provides specific handling of ARMR rules describing HTTP request validation parameters.
 *
 */
final class HttpArmrRuleReader {
    /**
     * One shared instance is returned for every rule without URIs, so callers must not modify the
     * array.
     */
    private static final String[] ALL_URIS_ARRAY = {""};

    /**
     * Retrieves the configured URIs from the {@link ArmrHttp} rule,
     * or an array holding only "" (all URIs) if none are listed.
     * @param httpRule rule to read the URIs from
     * @return an array of URI strings suitable for indexing
     */
    static String[] getUris(ArmrHttp httpRule) {
        String[] uriArray = ArmrRuleReader.toStringArray(httpRule.getUriValues());
        // A rule that lists no URIs applies to all URIs, represented by the single entry "".
        return uriArray.length == 0 ? ALL_URIS_ARRAY : uriArray;
    }

    static String[] getTargetNames(ArmrHttp httpRule) {
        return ArmrRuleReader.toStringArray(httpRule.getInputValidation().getTargets());
    }

    static String getValidationType(ArmrHttp httpRule) {
        return httpRule.getInputValidation().getType().toString();
    }


    /**
     * The value under the hosts key is cast to ArmrList; any other type fails with
     * ClassCastException.
     */
    static String[] getCSRFHosts(ArmrHttp rule) {
        ArmrList configMap = rule.getCsrfConfiguration().getConfigMap();
        return ArmrRuleReader.toStringArray((ArmrList) ArmrInterpreterUtils.findArmrNamedValue(ArmrHttpConstants.HOSTS_KEY,
                configMap));
    }


    public static boolean isProtectAction(ArmrHttp httpRule) {
        return httpRule.getAction().getActionType() == ArmrActionType.PROTECT;
    }
}
