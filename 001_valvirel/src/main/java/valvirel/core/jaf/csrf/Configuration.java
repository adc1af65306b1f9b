/*
 * Turns one "key=value" CSRF config parameter into a type and the value list produced by that
 * type's parser. Instances come only from getConfiguration.
 */
package valvirel.core.jaf.csrf;

import sylara.unsafe.Inaccessible;

import java.util.List;

import valvirel.core.jaf.InvalidRuleException;
import valvirel.core.jaf.InvalidRuleParameterException;

@Inaccessible
public class Configuration {
	private ConfigType type;
	private List<String> values;

	private Configuration(ConfigType type, List<String> values) {
		this.type = type;
		this.values = values;
	}

	public List<String> getValues() {
		return values;
	}

	public ConfigType getType() {
		return type;
	}

	/**
	 * Rejects a missing '=', an empty key ("=x") and an empty value ("singleToken=").
	 */
	private static boolean isParameterValuePairInvalid(String[] configs) {
		return configs.length < 2 || configs[0].length() == 0 || configs[1].length() == 0;
	}

	public static Configuration getConfiguration(String configParameter) throws InvalidRuleException {

		// A limit of 2 splits at the first '=' only, so "tokenName=a=b" gives key "tokenName" and
		// value "a=b", and later '=' characters stay in the value.
		String[] configs = configParameter.split("=", 2);

		if (isParameterValuePairInvalid(configs)) {
			throw new InvalidRuleParameterException(configParameter);
		}

		ConfigType type = ConfigType.fromString(configs[0]);

		if (type == null) {
			throw new InvalidRuleException("csrf config parameter '" +configParameter +"' is not configurable");
		}

		// The Configuration keeps whatever list the resolved type's parser returns for the value
		// text.
		return new Configuration(type, type.getParser(configs[1]).parse());
	}


}
