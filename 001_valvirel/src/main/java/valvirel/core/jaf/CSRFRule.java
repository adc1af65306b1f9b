package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.logging.MetadataFactory;

/**
 * This class is responsible for parsing, matching, and logging of a single CSRF protection rule.
 */
@Inaccessible
public class CSRFRule extends Rule
{

    public static final String DEFAULT_PARAMETER = "";


    public CSRFRule(RuleType type, String parameter, Action action, ArmrActionableRule armrRule)
    {
        super(type, parameter, action, armrRule);
    }

    /**
     * Wraps the rule text with header metadata before handing it to the generic logger.
     */
    public void logEvent(String httpMethod, String armrRule)
    {
        super.logEvent(httpMethod, MetadataFactory.withHeaderInfo(armrRule));
    }
}
