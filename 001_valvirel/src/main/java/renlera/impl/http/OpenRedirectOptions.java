/*
 * Supplies the options for open-redirect rules, built around a single exclude option. That option
 * defaults to an empty list and accepts only the subdomains constant as a value. Every other key
 * gets null from both the defaults and the validator lookup.
 */
package renlera.impl.http;

import renlera.api.ArmrConstant;
import renlera.api.ArmrList;
import renlera.api.ArmrObject;
import renlera.impl.constants.ArmrHttpConstants;
import renlera.impl.core.ArmrOptions;
import renlera.impl.core.validation.ArmrConfigMapValidator;

import java.util.Arrays;
import java.util.List;

public class OpenRedirectOptions implements ArmrOptions {

    @Override
    public ArmrObject getDefaults(ArmrConstant key)
    {
        // Exclude is the only key with a default. Returning the shared empty list means "exclude
        // nothing" rather than leaving the option unset.
        if (key.equals(ArmrHttpConstants.EXCLUDE_KEY))
        {
            return ArmrList.EMPTY;
        }
        return null;
    }

    @Override
    public ArmrConfigMapValidator.ConfigValueValidator getOptionValidator(ArmrConstant key)
    {
        if (key.equals(ArmrHttpConstants.EXCLUDE_KEY))
        {
            return new ArmrConfigMapValidator.ConfigValueValidator() {
                @Override
                public ArmrObject test(ArmrObject obj) {
                    // The test passes back the subdomains constant when it matches and null for
                    // any other value, including differently cased text.
                    if (!obj.equals(ArmrHttpConstants.SUBDOMAINS_KEY))
                    {
                        return null;
                    }
                    return ArmrHttpConstants.SUBDOMAINS_KEY;
                }
            };
        }
        return null;
    }

    @Override
    public List<ArmrConstant> getAllConfigsForTarget(ArmrConstant target)
    {
        // The target argument is ignored, so every target reports exactly one option.
        return Arrays.asList(ArmrHttpConstants.EXCLUDE_KEY);
    }
}
