package valvirel.core.jaf;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import valvirel.core.utils.StringUtils;

public class TaintedRuleParameterParser {
    public static class MalformedDataException extends Exception {
        private static final long serialVersionUID = -4531049100711216615L;
    }

    // A map from parameter names we're expecting to parsed parameter values
    private final EnumMap<ParameterType, String> data = new EnumMap<ParameterType, String>(ParameterType.class);

    /**
     * Each ';'-separated segment is trimmed and stored whole under the type ParameterType assigns
     * it. A later segment of the same type replaces an earlier one.
     */
    public TaintedRuleParameterParser(String ruleParameter) {
        String[] parameters = ruleParameter.split(";");
        for (String keyValPair : parameters) {
            keyValPair = keyValPair.trim();
            ParameterType parameterType = ParameterType.getParameterType(keyValPair);
            data.put(parameterType, keyValPair);
        }
    }

    /**
     * Returns the stored parameter text for the given type as it is, or null if none was given.
     * Calling functions should specify whether a null value is acceptable or not.
     * 
     * @param parameterType the parameter type to look up
     * @return the stored parameter text, or null
     */
    public String getValue(ParameterType parameterType) {
        return data.get(parameterType);
    }

    /**
     * A parameter that was never given yields an empty map. A type without map data is a caller
     * error rather than malformed input.
     */
    Map<String, String> getMap(ParameterType parameterType) throws MalformedDataException {
        if (!parameterType.hasMapData()) {
            throw new IllegalArgumentException("Parameter Type "+ parameterType + " does not support map data");
        }
        Map<String, String> output = new HashMap<String, String>();
        String value = data.get(parameterType);
        if (value == null) {
            return output;
        }
        List<String> argsWithValues = StringUtils.csvToList(value);
        for (String nameValuePair : argsWithValues) {
            String[] kvpTokens = nameValuePair.split("=");
            // Each comma-separated item needs exactly one '='. "a" and "a=b=c" are rejected, and
            // so is "a=", because split drops the trailing empty token.
            if(kvpTokens.length!=2) {
                throw new MalformedDataException();
            }
            // If a key repeats, the later value wins.
            output.put(kvpTokens[0], kvpTokens[1]);
        }
        return output;
    }
    
    /**
     * @param parameterType the parameter type whose map data is read
     * @return a map of the parameter's key/value pairs whose keys are looked up case-insensitively
     */
    public Map<String, String> getCaseInsensitiveMap(ParameterType parameterType) throws MalformedDataException{
        // Keys that differ only in case collapse into one entry, and only one of their values
        // survives.
        Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        map.putAll(getMap(parameterType));
        return map;
    }

    /**
     * A parameter that was never given yields an empty, modifiable list.
     */
    List<String> getList(ParameterType parameterType) throws MalformedDataException {
        if (!parameterType.hasListData()) {
            throw new IllegalArgumentException("Parameter Type "+ parameterType + " does not support list data");
        }
        String param = data.get(parameterType);
        if (param == null) {
            return new ArrayList<String>();
        }
        // Only the text after the single '=' is read as a list, so "source=a,b" gives [a, b]. No
        // '=' or more than one is malformed.
        String[] keyValuePair = param.split("=");
        if(keyValuePair.length!=2) {
            throw new MalformedDataException();
        }
        return StringUtils.csvToList(keyValuePair[1]);
    }

    /**
     * Malformed map data is reported as a rule error that states the expected format.
     */
    public Map<String, String> getSettings() throws InvalidRuleException {
        try {
            return getMap(ParameterType.CONFIG_MAP);
        }
        catch (MalformedDataException e) {
            throw new InvalidRuleException("An invalid format was provided. Rule must be of the format \"rulename=setting\"");
        }
    }
}
