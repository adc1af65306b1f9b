/*
 * Indexes header injection rules by URI so that a request URI resolves to its rule with one map
 * lookup. A rule that lists no URIs gets the single URI "" from HttpArmrRuleReader.getUris, so it
 * is stored under ALL_URIS and serves as the fallback in getRule.
 */
package valvirel.core.armr.http;

import renlera.api.http.ArmrHttp;

import sylara.unsafe.Inaccessible;

import java.util.HashMap;

import valvirel.core.logging.CefEventLimits;

/**
 * Class {@link HttpInjectionStorage} manages the storage and efficient indexing of the header injection rules
 * found in {@link ArmrHttp} rules.
 *
 */
@Inaccessible
final class HttpInjectionStorage {

    private static final String ALL_URIS = "";

    private final HashMap<String, ArmrHttp> headerInjectionTargets = new HashMap<>();

    /**
     * Each URI is checked before it is stored, and a duplicate throws out of the loop. URIs of the
     * same rule that were put earlier in the loop stay in the map.
     */
    void addRule(ArmrHttp rule) throws IllegalArgumentException {
        for (String uri : HttpArmrRuleReader.getUris(rule)) {
            // validate that no duplicate URIs exist
            validateRule(rule, uri);
            headerInjectionTargets.put(uri, rule);
        }
    }

    private void validateRule(ArmrHttp rule, String uri) {
        if (headerInjectionTargets.containsKey(uri)) {
            throw new IllegalArgumentException("Duplicate HTTP injection rule (" + rule.getRuleName()
                    + ") and URI: " + uri);
        }
    }

    /**
     * An exact URI match wins. With rules for "/a" and for all URIs, "/a" gets its own rule, "/b"
     * gets the catch-all, and null comes back when neither exists.
     */
    ArmrHttp getRule(String uri) {
        ArmrHttp rule = headerInjectionTargets.get(uri);
        if (rule != null) {
            return rule;
        }
        return headerInjectionTargets.get(ALL_URIS);
    }

    final boolean hasHeaderInjectionRules() {
        return !headerInjectionTargets.isEmpty();
    }

    void clear() {
        // The event limits are cleared while the map still holds the rules, so they can be reached
        // through values().
        CefEventLimits.clear(headerInjectionTargets.values());
        headerInjectionTargets.clear();
    }
}
