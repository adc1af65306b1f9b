/*
 * An XSS tainted rule whose parameter must carry a single value, either "*" or a URI path starting
 * with "/", plus optional config entries limited to safeinjectionenabled and source. The
 * constructor validates both parts and reads safeinjectionenabled into a flag that stays true when
 * that entry is absent.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import java.util.HashSet;
import java.util.Map;

import valvirel.core.jaf.TaintedRuleParameterParser.MalformedDataException;
import valvirel.core.utils.HttpUtils;
import valvirel.core.utils.StringUtils;

@Inaccessible
public class XSSHTMLRule extends TaintedRule {
    static final String XSS_SAFE_INJECTION_KEY = "safeinjectionenabled";
    public static final String DEFAULT_PARAMETER = "*";

    private static final HashSet<String> VALID_MAP_VALUED_PARAMETERS ;
    static {
        VALID_MAP_VALUED_PARAMETERS = new HashSet<String>();
        VALID_MAP_VALUED_PARAMETERS.add(XSS_SAFE_INJECTION_KEY);
        VALID_MAP_VALUED_PARAMETERS.add("source");
    }
    
    private boolean safeInjectionEnabled = true;
    
    public XSSHTMLRule(RuleType type, String parameter, Action action, ArmrActionableRule armrTaintedRule)
            throws InvalidRuleException {
        super(type, parameter, action, armrTaintedRule);
        TaintedRuleParameterParser parser = new TaintedRuleParameterParser(this.parameter);
        try {
            // Null here means no segment was classed as SINGLE_VALUE, and the validation below
            // then rejects the rule.
            String singleVal = parser.getValue(ParameterType.SINGLE_VALUE);
            validateSingleValueParameter(singleVal);
            Map<String, String> configs = parser.getMap(ParameterType.CONFIG_MAP);
            validateConfigMap(configs);
            String safeInjection = configs.get(XSS_SAFE_INJECTION_KEY);
            if (safeInjection != null) {
                safeInjectionEnabled = StringUtils.toBoolean(safeInjection);
            }
        } catch (MalformedDataException e) {
            throw new InvalidRuleParameterException(this.parameter, e);
        } catch (IllegalArgumentException iae) {
            // getMap throws IllegalArgumentException when a type lacks map data; this is reported
            // as an invalid parameter, just like malformed data.
            throw new InvalidRuleParameterException(this.parameter, iae);
        }
    }

    @Override
    protected String getNoopParameter() {
        return DEFAULT_PARAMETER;
    }

    public boolean isSafeInjectionEnabled() {
        return safeInjectionEnabled;
    }

    /**
     * Null or empty maps pass. Any key outside the two allowed names rejects the whole parameter,
     * compared case-sensitively; e.g. safeinjectionenabled=false passes but foo=1 does not.
     */
    private void validateConfigMap(Map<String, String> configs) throws InvalidRuleException {
        if (configs != null && configs.size() > 0) {
            if (!VALID_MAP_VALUED_PARAMETERS.containsAll(configs.keySet())) {
                throw new InvalidRuleParameterException(parameter);
            }
        }
    }

    private void validateSingleValueParameter(String param) throws InvalidRuleException {
        if (param == null) {
            throw new InvalidRuleParameterException(parameter);
        }
        // The "*" wildcard skips the path checks. Any other value must pass the URI path check and
        // begin with "/", so "index.html" is rejected.
        if (!param.equals(DEFAULT_PARAMETER) && (!HttpUtils.isValidURIPath(param)
                || !param.startsWith("/"))) {
            throw new InvalidRuleParameterException(parameter);
        }
    }
}
