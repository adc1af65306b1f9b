/*
 * Parses a HEADER_SERVLET rule parameter of the form name=value into a trimmed header name, a
 * value and a lower-case name.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

@Inaccessible
public final class HeaderRule extends Rule
{
    private final String headerName;
    private final String headerValue;
    private final String headerNameInLowerCase;

    public HeaderRule(String parameter, Action action, ArmrActionableRule armrRule) throws InvalidRuleException
    {
        super(RuleType.HEADER_SERVLET, parameter, action, armrRule);
        // The limit of 2 splits at the first '=' only, so " X-A = b=c " gives name "X-A", value
        // "b=c" and lower-case name "x-a".
        String[] headerNameValue = this.parameter.split("=", 2);
        if (isParameterInvalid(headerNameValue))
            throw new InvalidRuleException("Invalid header rule parameter '" + this.parameter + "'");
        this.headerName = headerNameValue[0].trim();
        this.headerValue = headerNameValue[1].trim();
        this.headerNameInLowerCase = headerName.toLowerCase();
    }

    @Override
    protected String getNoopParameter()
    {
        // "a=b" is the smallest parameter that passes isParameterInvalid.
        return "a=b";
    }

    private boolean isParameterInvalid(String[] headerNameValue)
    {
        // Rejects a parameter with no '=', a blank name or value, or one containing a backslash
        // followed by 'n'.
        return headerNameValue.length != 2 ||
                headerNameValue[0].trim().length() == 0 ||
                headerNameValue[1].trim().length() == 0 ||
                parameter.contains("\\n");
    }


    public String getHeaderName()
    {
        return headerName;
    }

    public String getHeaderValue()
    {
        return headerValue;
    }

    public String getHeaderNameInLowerCase()
    {
        return headerNameInLowerCase;
    }
}
