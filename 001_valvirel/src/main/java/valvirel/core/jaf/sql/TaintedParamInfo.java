package valvirel.core.jaf.sql;

import valvirel.core.tainting.TaintData;

/**
 * The tainted part of a statement that failed verification, with the taint data of the whole
 * statement.
 */
public class TaintedParamInfo
{
    private final String taintedParam;

    private final TaintData[] taintData;

    TaintedParamInfo(String taintedParam, TaintData[] taintData)
    {
        this.taintedParam = taintedParam;
        this.taintData = taintData;
    }

    public String getTaintedParam()
    {
        return taintedParam;
    }

    public String getTaintDataDescription()
    {
        return TaintData.getConcatenatedTaintDataDescriptions(taintData);
    }
}
