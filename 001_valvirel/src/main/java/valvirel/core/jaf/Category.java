/*
 * Lists the rule categories and maps rule text to them by a case-insensitive name match.
 */
package valvirel.core.jaf;

import sylara.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

@Inaccessible
@KeepClass
public enum Category
{
    FILE,
    NETWORK,
    SQLI,
    XSS,
    CSRF,
    SESSION,
    WAF,
    PATH,
    HEADER,
    REDIRECT,
    DESERIAL,
    ;

    /**
     * For example "sqli" or "SQLi" gives SQLI; an unknown or null name throws InvalidRuleException
     * quoting the input.
     */
    static Category fromString(String category) throws InvalidRuleException
    {
        Category result = null;
        for (Category c : Category.values())
        {
            if (c.name().equalsIgnoreCase(category))
            {
                result = c;
                break;
            }
        }
        if (result == null)
        {
            throw new InvalidRuleException("Invalid category : " + '\"' + category + '\"');
        }
        return result;
    }
}
