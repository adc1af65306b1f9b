/*
 * Holds a FILE rule whose parameter is split into a file name and an MD5 sum, optionally attached
 * to a parent rule.
 */
package valvirel.core.jaf;

import renlera.api.core.ArmrActionableRule;

import sylara.unsafe.Inaccessible;

import valvirel.core.jaf.parser.FileParser;

/**
 * Class for parsing and matching of one rule
 */
@Inaccessible
public class FileRule extends RuleWithParent
{
    private final String fileName;
    private final String md5sum;


    public FileRule(RuleType type, String parameter, Action action, ArmrActionableRule armrRule) throws InvalidRuleException
    {
        this(type, parameter, action, null, armrRule);
    }

    public FileRule(RuleType type, String parameter, Action action, Rule parentObject, ArmrActionableRule armrRule) throws InvalidRuleException
    {
        super(type, parameter, action, parentObject, armrRule);
        // Splits the parameter as stored by the superclass; the first element becomes the file
        // name and the second the MD5 sum.
        String[] args = FileParser.splitParameter(this.parameter);
        this.fileName = args[0];
        this.md5sum = args[1];
    }

    @Override
    protected String getNoopParameter()
    {
        // "*" is the parameter used for the no-op variant of this rule.
        return "*";
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getMd5sum()
    {
        return md5sum;
    }
}
